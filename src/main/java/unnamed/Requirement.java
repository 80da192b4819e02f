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
  public byte kind      = 0;
  private byte level     = 0;
  public byte health    = 0;
  public byte status     = 0;
  private byte mana   = 0;
  public byte strength    = 0;
  public byte agility     = 0;
  public byte rank       = 1;
  public byte gold    = 0;
  public byte lives     = 2;
  public short score  = 0;
  public byte slots      = 5;
  public byte difficulty   = 3;
  public short time     = 0;
  public byte stage      = -1;

  public short cellCount;
  public byte[] cells;
  public byte[] flagsA;
  public byte[] flagsB;
  private byte flags;

  public Requirement(int cells)
  {
    cellCount = (short) cells;

    this.cells = new byte[cells];

    flagsA = new byte[5 * 5];
    flagsB = new byte[5 * 5];

    flags = 0;
  }

  public final boolean isEmpty()
  {
    return 0 == status;
  }

  
  public static final int[] lowIndices = { 0, 1, 2, 3, 4 };
  public static final int[] highIndices = { 5, 6, 7, 8, 9 };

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
   * Exactly count cell bytes follow, whatever the stored cellCount says, so readers and writers
   * must agree on count.
   */
  public final void readFrom(DataInputStream in, int count) throws IOException
  {
    name = in.readUTF();
    
    kind = in.readByte();
    level = in.readByte();
    health = in.readByte();

    status = in.readByte();
    mana = in.readByte();

    strength = in.readByte();
    agility = in.readByte();
    rank = in.readByte();
    
    gold = in.readByte();
    lives = in.readByte();
    score = in.readShort();
    difficulty = in.readByte();
    slots = in.readByte();
    time = in.readShort();
    stage = in.readByte();
    
    cellCount = in.readShort();
    cells = new byte[count];

    for(int i = 0; i < count; i++)
    {
      cells[i] = in.readByte();
    }
    
    for(int i = 0; i < flagsA.length; i++)
    {
      flagsA[i] = in.readByte();
    }
    
    for(int i = 0; i < flagsB.length; i++)
    {
      flagsB[i] = in.readByte();
    }
    
    flags = in.readByte();
  }

  public final void writeTo(DataOutputStream out, int count) throws IOException
  {
    out.writeUTF(name);
    
    out.writeByte(kind);
    
    out.writeByte(level);
    out.writeByte(health);

    out.writeByte(status);
    out.writeByte(mana);

    out.writeByte(strength);
    out.writeByte(agility);
    out.writeByte(rank);

    out.writeByte(gold);
    out.writeByte(lives);
    out.writeShort(score);
    out.writeByte(difficulty);
    out.writeByte(slots);
    out.writeShort(time);
    out.writeByte(stage);
    
    out.writeShort(cellCount);

    for(int i = 0; i < count; i++)
    {
      out.writeByte(cells[i]);
    }
    
    for(int i = 0; i < flagsA.length; i++)
    {
      out.writeByte(flagsA[i]);
    }
    
    for(int i = 0; i < flagsB.length; i++)
    {
      out.writeByte(flagsB[i]);
    }
    
    out.writeByte(flags);
    
    out.flush();
  }
  
//------------------------------------------------------------------------------
 public final boolean checkCondition(int condition, TileTable laborRequirements)
 {
   TileTable tempMapLabRequirements;
   
   int nMatches, i;
   byte[] indices;
   
   switch(condition)
   {
     default:
       return false;
       
     case 0:
       // True while fewer cells are recorded than the tile table holds.
       return (cellCount < TileTable.getCount()) ? true : false;
       
     case 1:
       //True when every cell of any of the 25 tile groups is non-zero
       {      
         // Checks the 25 groups in order and returns true at the first whose cells are all
         // non-zero. Any group with no index array ends the check with false, and a group with no
         // indices is skipped.
         for(i = 0; i < 25; i++)
         {
           tempMapLabRequirements = laborRequirements;
           
           indices = tempMapLabRequirements.findTiles(i, null);
           
           if(null == indices) 
           {
             return false;
           }
           
           nMatches = indices.length;
           
           for(int k = 0; k < nMatches; k++)
           {
             if(0 == cells[indices[k]])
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
       // Cases 2 and 7 count the flagsB entries equal to exactly 1.
       return countSetFlags() >= 1 ? true : false;

     case 3:
       // 0x96 is 150; case 8 uses 0x320, which is 800.
       return (score >= 0x96) ? true : false;
       
     case 4:   
       return(stage >= 1) ? true : false;
       
     case 5:
       return(lives >= 5) ? true : false;

     case 6:
       {
         // i always works out to 23 + 24 + 24 = 71, whatever getCount returns, so this is true
         // only when cellCount is exactly 71.
         nMatches = TileTable.getCount();
         
         nMatches -= 23;
         nMatches -= 24;
         nMatches -= 24;
         
         i = TileTable.getCount() - nMatches;
             
         return(0 == (cellCount - i)) ? true : false;     
       }
       
     case 7:
        return countSetFlags() >= 2 ? true : false;
         
      case 8:
        return (score >= 0x320) ? true : false;
        
      case 9:
        return (stage >= 5) ? true : false;
    }
   
    // Reached when case 1 finds no fully non-zero group.
    return false;
  }

  // Counts the entries of flagsB that equal 1
  private int countSetFlags()
  {
    int count = 0;

    for(int k = 0; k < flagsB.length; k++)
      if (flagsB[k] == 1)
        count++;

    return count;
  }

}
