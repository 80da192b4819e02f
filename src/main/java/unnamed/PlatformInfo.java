/*
 * Reads the microedition.platform property once, in the constructor, and stores its parts in a
 * PropertyStore: the text before the first '/' as deviceName, the next '/'-delimited part as
 * softwareVersion, and the rest as ';'-separated key=value pairs.
 */
package unnamed;

public final class PlatformInfo  
{
    private String platformName = null;

    public  PropertyStore info        = null;
    
    public PlatformInfo() 
    {
       platformName = System.getProperty("microedition.platform");
       
       info = new PropertyStore();
       
       parsePlatform();
    }

    // Splits the platform string into device name, software version and ';'-separated key=value pairs
    private void parsePlatform()
    {      
      int end, startPos = 0;
      
      if(startPos < platformName.length())
      {
        // Example: "Phone/1.0/a=b;c" gives deviceName "Phone", softwareVersion "1.0", then a
        // mapped to b and c mapped to c.
        if((end = platformName.indexOf("/")) != -1)
        {
          String deviceName = platformName.substring(startPos, end);
          
          info.put("deviceName", deviceName);
        }
        else //Did not find an /
        {
          // With no '/', end moves to the string's end, so the steps below find startPos past the
          // end and store nothing more.
          end = platformName.length();
          
          info.put("deviceName", "");
        }
      
        startPos = end;
        startPos++; //Increment past the / by 1 character
      }
      
      if(startPos < platformName.length())
      {
        // Searching from startPos finds the '/' that ends the version, not the one already passed.
        if((end = platformName.indexOf("/", startPos)) != -1)
        {
          String softwareVersion = platformName.substring(startPos, end);
          
          info.put("softwareVersion", softwareVersion);
        }
        else //Did not find an /
        {
          end = platformName.length();
    
          String softwareVersion = platformName.substring(startPos, end);
          
          info.put("softwareVersion", softwareVersion);
        }
      
        startPos = end;
        startPos++; //Increment past the / by 1 character
      }
      
      if(startPos < platformName.length())
      {
        while(startPos < platformName.length())
        {
          if((end = platformName.indexOf(";", startPos)) != -1)
          {
            //Nothing
          }
          else //Did not find a ;
          {
            end = platformName.length();    
          }
          
          String valueName = platformName.substring(startPos, end);
         
          int position;
          
          // Splits at the first '=', so "k=v=w" stores key k with value "v=w"; a part with no '='
          // becomes both key and value.
          if((position= valueName.indexOf("=")) != -1)
          {
            String keyName  = valueName.substring(0, position);
            String nameName = valueName.substring(position + 1, valueName.length());
          
            info.put(keyName, nameName);
          }
          else //Did not find a =
          {
            info.put(valueName, valueName);
          }

         startPos = end;
         // After the last pair end equals the length, so stepping past it ends the loop.
         startPos++; //Increment past the ; by 1 character
        }
      }      
    }
}
