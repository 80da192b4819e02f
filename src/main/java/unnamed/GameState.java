package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * readFrom and writeTo must stay field-for-field mirrors, because the stream carries no field
 * tags.
 */
public final class GameState
{
  public String name      = "New";
  public byte kind      = 0;
  private byte level     = 0;
  public byte health    = 0;
  public byte status     = 0;
  private byte reserved   = 0;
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

  public GameState(int cells)
  {
    // Narrowed to short, so cell counts above 32767 wrap.
    cellCount = (short) cells;

    this.cells = new byte[cells];

    // Both arrays are always 25 bytes, and that length fixes their share of the saved record.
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
   * Exactly count cell bytes follow, whatever the stored cellCount says, so the caller must pass
   * the same count that writeTo used.
   */
  public final void readFrom(DataInputStream in, int count) throws IOException
  {
    name = in.readUTF();
    
    kind = in.readByte();
    level = in.readByte();
    health = in.readByte();

    status = in.readByte();
    reserved = in.readByte();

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

  /**
   * count must not exceed cells.length, and it must match the count later given to readFrom.
   */
  public final void writeTo(DataOutputStream out, int count) throws IOException
  {
    out.writeUTF(name);
    
    out.writeByte(kind);
    
    out.writeByte(level);
    out.writeByte(health);

    out.writeByte(status);
    out.writeByte(reserved);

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
}
