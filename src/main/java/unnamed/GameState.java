/*
 * Holds one player's saved progress and moves it through Data streams: profile name and position,
 * counters, per-cell rescue bytes, 25-entry level and bonus tables and a flag bit set. writeTo and
 * readFrom visit the fields in one fixed order, so a field added to one must go into the other at
 * the same spot. The cell count is not part of the record; callers pass it to both.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameState
{
  public String name      = "New";
  public byte iconIndex      = 0;
  private byte level     = 0;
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

  /**
   * monkeysLeft starts equal to the cell count, and each cell gets one rescue byte, all zero at
   * first.
   */
  public GameState(int cells)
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

  /**
   * Bits are only ever ORed in; nothing in this class clears a flag once it is set.
   */
  public final void setFlag(byte n)
  {
    flags |= n;
  }

  
  /**
   * Exactly count cell bytes follow, whatever the stored monkeysLeft says, so the caller must pass
   * the same count that writeTo used.
   */
  public final void readFrom(DataInputStream in, int count) throws IOException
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
    // The rescue array is replaced, not refilled, so its length follows count even if the
    // constructor used another size.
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

  /**
   * Record length is the UTF name (two length bytes plus its encoding) plus 70 + count bytes; for
   * name "New" and count 100 that is 5 + 70 + 100 = 175. count must not exceed rescued.length, or
   * the loop throws ArrayIndexOutOfBoundsException.
   */
  public final void writeTo(DataOutputStream out, int count) throws IOException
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
}
