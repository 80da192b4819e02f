/*
 * Loads a text resource into named sections: readBytes pulls the raw bytes, readText decodes them
 * as UTF-8 and drops everything before the first '[', and parse cuts the text into lines, filing
 * those after each "[name]" header under that name as a String array in a Hashtable. getLines
 * hands back a section's array, or a one-element placeholder when it is absent. The no-argument
 * constructor leaves the table empty.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class SectionFile 
{
 Hashtable sections;

 public SectionFile()
 {
   sections = new Hashtable();

   new StringBuffer();
 }

 public SectionFile(String path) throws IOException
 {
   sections = new Hashtable();

   new StringBuffer();

   parse(path, false);
 }

  private void parse(String path, boolean utf8)
        throws IOException
    {
      int startPos = 0;
      int endPos = 0;
      String line = null;
      String sectionKey = null;
      Vector lines = new Vector();
      String content = readText(path);

      do
      {
        // Lines end in LF or CR LF; the CR is dropped.
        endPos = content.indexOf("\n", endPos);
        
        // The '\r' is cut only when the line has text before it; for "[a]\r\nx" the first line is
        // "[a]".
        line = content.substring(startPos,
            endPos == -1 ? content.length()
              : endPos > startPos && content.charAt(endPos - 1) == '\r' ? endPos - 1 : endPos);

        // Deal with the last line here
        if(endPos == -1 && sectionKey != null
              && line != null && line.trim().length() > 0)
            lines.addElement(line);

        // A line enclosed in "[" and "]" is a section header.
        if((line.startsWith("[") && line.endsWith("]"))
              || endPos == -1)
        {
          // A section with no body lines is never stored, and a repeated header replaces the
          // earlier lines, since Hashtable.put overwrites.
          if (sectionKey != null && lines.size() > 0)
          {
            String[] content2 = new String[lines.size()];
            lines.copyInto(content2);
            sections.put(sectionKey, content2);
            lines = new Vector();
          }

          // endPos of -1 marks the last line, already added above, so the pending section is
          // flushed first and then the loop stops.
          if (endPos == -1)
              break;

          sectionKey = line.substring(1, line.length() - 1);
          lines = new Vector();
        }
        else if (sectionKey!= null && line != null)
        {
          // Lines ahead of the first header are dropped, while blank lines inside a section are
          // kept.
          lines.addElement(line);
        }

        startPos = ++endPos;
      }
      while (true);
    }

    // Decodes the resource as UTF-8 and returns it from the first "["
    private String readText(String path)
        throws IOException
    {
      // readBytes gives null when the resource is missing or reading failed.
      byte[] buf = readBytes(path);
      
      if(buf == null) throw new IOException("missing res: " + path);
      
      int bufSize = buf.length;

      char[] out = new char[bufSize];

      int i = 0, o = 0;
      
      while (i < bufSize)
      {
        int c = buf[i] & 0xFF;
        
        switch( c >> 4 )
        {
          // Lead bytes 10xx xxxx or 1111 xxxx, like the cut-short or malformed sequences below,
          // make the decoder give up and rebuild the whole buffer with the platform default
          // charset, skipping the trim before '['.
          default:
          {          
            return new String(buf, 0, bufSize);
          }
                   
          case 0:   case 1:   case 2:   case 3:   case 4:   case 5:   case 6:   case 7:
          {
            i++;
            out[o++] = (char) c;
            continue;
          }
          
          case 12:  case 13:    // 110x xxxx, 10xx xxxx
            i += 2;
            if(i > bufSize)
                return new String(buf, 0, bufSize);
            
            int c2 = buf[i - 1];
            
            if((c2 & 0xC0) != 128)
                return new String(buf, 0, bufSize);
            
            // Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
            out[o++] = (char) (((c & 0x1F) << 6) | (c2 & 0x3F));
            continue;
          
          case 14:  // 1110 xxxx, 10xx xxxx, 10xx xxxx
            i += 3;
            if(i > bufSize)
                return new String(buf, 0, bufSize);
            
            c2 = buf[i - 2];
            
            int c3 = buf[i - 1];
            
            if((c2 & 0xC0) != 128 || (c3 & 0xC0) != 128)
                return new String(buf, 0, bufSize);
            
            out[o++] = (char) (((c & 0x0F) << 12) | ((c2 & 0x3F) << 6) | (c3 & 0x3F));
            continue;
        }
      }

      int p0 = 0;
      
      // With no '[' at all p0 reaches o and no text is kept, so parse finds no sections.
      while (p0 < o)
      {
        if(out[p0] == '[')
            break;
        
        p0++;
      }
      
      return new String(out, p0, o - p0);
}

private byte[] readBytes(String path)
{
  byte[] buf = null;
  InputStream iStrm = null;
  ByteArrayOutputStream bStrm = new ByteArrayOutputStream();

  try
  {
    iStrm = getClass().getResourceAsStream(path);
    
    byte ibuffer[] = new byte[1024];
    int c = 0;

    // A missing resource makes getResourceAsStream return null, so read throws, the catch swallows
    // it and buf stays null.
    while((c = iStrm.read(ibuffer)) != -1)
    {
      bStrm.write(ibuffer, 0, c);
    }

    buf = bStrm.toByteArray();
  }
  catch (Exception e)
  {
    //Nothing
  }
  finally
  {
    try
    {
      if (iStrm != null)
      {
        iStrm.close();
      }
    }
    catch (Exception e)
    {
      //Nothing
    }

    try
    {
      bStrm.close();
    }
    catch(Exception e)
    {
      //Nothing
    }
  }

  return buf;
 }

 public final String[] getLines(String section)
 {
   String[] lines = null;
   
   try
   {
     Object tempSection = sections.get(section);
     
     if(tempSection == null)
         lines = new String[]{"null: " + section};
     else
         lines = (String[]) sections.get(section);
   }
   catch (Exception e)
   {
      // Reached for example when section is null, since Hashtable.get rejects null keys.
      lines = new String[] {"error: " + section};
   }
   
   return lines;
 }
}
