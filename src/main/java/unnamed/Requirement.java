package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Field layout and stream format are the same as GameState's; keep both classes in step.
 */
public final class Requirement
{
  public String name      = "New";
  public byte iconIndex      = 0;
  public byte level     = 0;
  public byte world    = 0;
  public byte setting     = 0;
  private byte reserved   = 0;
  public byte maxWorld    = 0;
  public byte maxLevel     = 0;
  public byte muted       = 1;
  public byte gold    = 0;
  public byte gadgetLevel     = 2;
  public short bananas  = 0;
  public byte health      = 5;
  public byte lives   = 3;
  public short deaths     = 0;
  public byte bestWorld      = -1;

  public short monkeysLeft;
  public byte[] rescued;
  public byte[] completedLevels;
  public byte[] bonusFound;
  private byte flags;

  public Requirement(int cells)
  {
    monkeysLeft = (short) cells;

    this.rescued = new byte[cells];

    completedLevels = new byte[5 * 5];
    bonusFound = new byte[5 * 5];

    flags = 0;
  }

  public final boolean isSettingOn()
  {
    return 0 == setting;
  }

  
  public static final int[] firstPageIds = { 0, 1, 2, 3, 4 };
  public static final int[] secondPageIds = { 5, 6, 7, 8, 9 };

  // True when none of the given bits are set
  public final boolean hasFlag(byte n)
  {
    return 0 == (flags & n);
  }

  public final void setFlag(byte n)
  {
    flags |= n;
  }

  
  /**
   * Exactly count cell bytes follow, whatever the stored monkeysLeft says, so readers and writers
   * must agree on count.
   */
  public final void read(DataInputStream in, int count) throws IOException
  {
    name = in.readUTF();
    
    iconIndex = in.readByte();
    level = in.readByte();
    world = in.readByte();

    setting = in.readByte();
    reserved = in.readByte();

    maxWorld = in.readByte();
    maxLevel = in.readByte();
    muted = in.readByte();
    
    gold = in.readByte();
    gadgetLevel = in.readByte();
    bananas = in.readShort();
    lives = in.readByte();
    health = in.readByte();
    deaths = in.readShort();
    bestWorld = in.readByte();
    
    monkeysLeft = in.readShort();
    rescued = new byte[count];

    for(int i = 0; i < count; i++)
    {
      rescued[i] = in.readByte();
    }
    
    for(int i = 0; i < completedLevels.length; i++)
    {
      completedLevels[i] = in.readByte();
    }
    
    for(int i = 0; i < bonusFound.length; i++)
    {
      bonusFound[i] = in.readByte();
    }
    
    flags = in.readByte();
  }

  public final void write(DataOutputStream out, int count) throws IOException
  {
    out.writeUTF(name);
    
    out.writeByte(iconIndex);
    
    out.writeByte(level);
    out.writeByte(world);

    out.writeByte(setting);
    out.writeByte(reserved);

    out.writeByte(maxWorld);
    out.writeByte(maxLevel);
    out.writeByte(muted);

    out.writeByte(gold);
    out.writeByte(gadgetLevel);
    out.writeShort(bananas);
    out.writeByte(lives);
    out.writeByte(health);
    out.writeShort(deaths);
    out.writeByte(bestWorld);
    
    out.writeShort(monkeysLeft);

    for(int i = 0; i < count; i++)
    {
      out.writeByte(rescued[i]);
    }
    
    for(int i = 0; i < completedLevels.length; i++)
    {
      out.writeByte(completedLevels[i]);
    }
    
    for(int i = 0; i < bonusFound.length; i++)
    {
      out.writeByte(bonusFound[i]);
    }
    
    out.writeByte(flags);
    
    out.flush();
  }
  
//------------------------------------------------------------------------------
 public final boolean hasBookEntry(int condition, TileTable monkeyTable)
 {
   int nMatches, i;
   byte[] indices;
   
   switch(condition)
   {
     default:
       return false;
       
     case 0:
       // True while fewer monkeys are left than the tile table holds.
       return (monkeysLeft < TileTable.monkeyCount());
       
     case 1:
       //True when every cell of any of the 25 tile groups is non-zero
       {      
         // Checks the 25 groups in order and returns true at the first whose rescued flags are all
         // non-zero. Any group with no index array ends the check with false, and a group with no
         // indices is skipped.
         for(i = 0; i < 25; i++)
         {
           indices = monkeyTable.findMonkeys(i, null);
           
           if(null == indices) 
           {
             return false;
           }
           
           nMatches = indices.length;
           
           for(int k = 0; k < nMatches; k++)
           {
             if(0 == rescued[indices[k]])
             {
               break;
             }      
            
             //We have reached the end and they are all non-zero
             if(k == (nMatches - 1))
             {
               return true;
             }
           }         
         }
       }
       break;
       
     case 2:
       // Cases 2 and 7 count the bonusFound entries equal to exactly 1.
       return countSetFlags() >= 1;

     case 3:
       // 0x96 is 150; case 8 uses 0x320, which is 800.
       return (bananas >= 0x96);
       
     case 4:   
       return(bestWorld >= 1);
       
     case 5:
       return(gadgetLevel >= 5);

     case 6:
       {
         // i always works out to 23 + 24 + 24 = 71, whatever monkeyCount returns, so this is true
         // only when monkeysLeft is exactly 71.
         nMatches = TileTable.monkeyCount();
         
         nMatches -= 23;
         nMatches -= 24;
         nMatches -= 24;
         
         i = TileTable.monkeyCount() - nMatches;
             
         return(0 == (monkeysLeft - i));     
       }
       
     case 7:
        return countSetFlags() >= 2;
         
      case 8:
        return (bananas >= 0x320);
        
      case 9:
        return (bestWorld >= 5);
    }
   
    // Reached when case 1 finds no fully non-zero group.
    return false;
  }

  // Counts the entries of bonusFound that equal 1
  private int countSetFlags()
  {
    int count = 0;

    for(int k = 0; k < bonusFound.length; k++)
      if (bonusFound[k] == 1)
        count++;

    return count;
  }

}
