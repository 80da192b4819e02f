package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap2 
{
  /** The width, in pixels, across the map. */
  public int pixelWidth;

  /** The height, in pixels, down the map. */
  public int pixelHeight;

  /** The width of the map, in tiles. */
  protected int mapWidth;

  /** The height of the map, in tiles. */
  protected int mapHeight;

  /** The flags of each tile. */
  protected byte[] tileFlags;
  
  /** The type of each tile. */
  protected byte[] tileTypes;

  /** The min viewport X tilePosition. */
  private int minX;

  /** The min viewport Y tilePosition. */
  private int minY;

  /** The max viewport X tilePosition. */
  private int maxX;

  /** The max viewport Y tilePosition. */
  private int maxY;

  /** The animation frame table. */
  public int[] animFrames;

  /** The tile image. */
  public static Image tileImage = null;

  /** The graphics context. */
  private Graphics graphics;

  /** The numbers of columns of tiles in a row in the image. */
  public static int tilesPerRow;

  /** The width, in pixels, of the screen. */
  public int viewWidth;

  /** The height, in pixels, of the screen. */
  public int viewHeight;

  /** The left column of the viewport. */
  private int tileX;

  /** The top row of the viewport. */
  private int tileY;

  /** Counters reset at the start of each draw. */
  private int drawCount;

  private int drawIndex;

  /** The number of columns of tiles that fit in the viewport. */
  private int visibleCols;

  /** The number of rows of tiles that fit in the viewport. */
  private int visibleRows;

/** Clipping values of the graphics context. */
  private int clipX, clipY, clipWidth, clipHeight;

  /** Constrain an index to fall within the range [0, limit). */
  public static int wrap(int index, int limit)
  {
    // limit must be positive. For example, wrap(-1, 10) gives 9 and wrap(23, 10) gives 3.
    while(index < 0)
    {
      index += limit;
    }

    if(index >= limit)
    {
      index %= limit;
    }

    return index;
  }

  public TileMap2(int width, int height)
  {
    viewWidth = width;
    viewHeight = height;
  }

  public final void draw(Graphics g, int scrollX, int scrollY)
  {
    try
    {
      //Save the clip of the current graphics context.
      clipX = g.getClipX();
      clipY = g.getClipY();
      clipWidth = g.getClipWidth();
      clipHeight = g.getClipHeight();

      // Tiles are 24 pixels square; a scroll of 50 gives tile 2 and a pixel offset of 2.
      tileX = scrollX / 24;
      tileY = scrollY / 24;

    
      // The clamps use the bounds from setViewport, so setViewport must run before the first draw.
      if (tileX < minX)
          tileX = minX;
      if (tileY < minY)
          tileY = minY;
      if (tileX > maxX)
          tileX = maxX;
      if (tileY > maxY)
          tileY = maxY;
  
      int endX = tileX + visibleCols;
      int endY = tileY + visibleRows;
  
      graphics = g;
  
      // Set up the viewport
      drawCount = 0;
      drawIndex = 0;
      int offsetX = scrollX - tileX * 24;
      int offsetY = scrollY - tileY * 24;
      // Shifts by the sub-tile remainder; the translate after the loops undoes it and must stay
      // paired with this one.
      graphics.translate(-offsetX, -offsetY);
  
      // Draw the visible tiles from the map array
      for (int x = tileX; x < endX; x++)
      {
        for (int y = tileY; y < endY; y++)
        {
          try
          {
            int tile = tiles[wrap(x, mapWidth) + wrap(y, mapHeight) * mapWidth]
                & 255;
  
            // The top two flag bits choose the Sprite transform: 64 is TRANS_MIRROR (2), 128 is
            // TRANS_MIRROR_ROT180 (1), and 192 is TRANS_ROT180 (3).
            int flag = (tileFlags[tile] & 192);
            // x - tileX already lies in [0, visibleCols), so wrap leaves it unchanged here.
            int posX = wrap(x - tileX, visibleCols) * 24;
            int posY = wrap(y - tileY, visibleRows) * 24;
            // Tiles 1 and 2 use frames 0 and 1. Higher tiles use animFrames[tile - 3] + 2, so a
            // short s read by readMap gives frame s - 1.
            int frame = tile - 1;
  
            if (tile == 0)
                continue; // empty tile - skip
  
            // calculate tile frame
            if (tile > 2)
                frame = animFrames[tile - 3] + 2;
  
            // Get image transform
            int transform;

            switch (flag)
            {
              case 64:
                {
                  transform = 2;
                  break;
                }
  
              case 128:
                {
                  transform = 1;
                  break;
                }
  
              case 192:
                {
                  transform = 3;
                  break;
                }
  
              default:
                {
                  transform = 0;
                  break;
                }
            }
  
            // Clipping to the 24x24 cell keeps drawRegion from painting over neighbouring cells.
            graphics.setClip(posX, posY, 24, 24);
  
            // The anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4).
            graphics.drawRegion
            (tileImage, (frame % tilesPerRow) * 24,
                (frame / tilesPerRow) * 24, 24, 24, transform, posX, posY, 20);
          }
          catch (Exception e)
          {
            //There was no graphic here!
          }
        }
      }
  
      graphics.translate(offsetX, offsetY);
      // Restores the caller's clip, which each tile's setClip replaced.
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    catch (Exception e)
    {
      return;
    }
  }

  /**
   * Reads the map size, the tiles, the animation frame table, the tile flags
   * and the tile types.
   */
  public final void readMap(DataInputStream in) throws IOException
  {
    int value, count;

    // Skip the header bytes
    in.readByte();
    in.readByte();
    in.readByte();

    // Read in map width and height
    mapWidth = in.readShort();
    mapHeight = in.readShort();

    // Read in each tile
    tiles = new byte[mapWidth * mapHeight];

    in.readFully(tiles);

    // Read in animation frame table
    count = in.readByte() & 255;

    value = (in.readByte() & 255) + 1;

    animFrames = new int[value];

    for ( ; count > 0; count--)
    {
      // Each entry is a short value and a tile id; tile id minus 3 is the slot, so tile 5 fills
      // slot 2.
      value = in.readShort() - 3;
      int frame = (in.readByte() & 255) - 3;
      animFrames[frame] = value;
    }  

    // Read in default flag
    value = in.readByte();

    // Initialize flag array, defaulting to the default flag
    tileFlags = new byte[animFrames.length + 3];
    tileTypes = new byte[animFrames.length + 3];

    for (count = tileFlags.length - 1; count >= 0; count--)
        tileFlags[count] = (byte) value;

    // The first three tiles have no flags
    tileFlags[0] = 0;
    tileFlags[1] = 0;
    tileFlags[2] = 0;

    // Read in special flags
    count = in.readShort();
    while(count-- > 0)
    {
      value = in.readByte() & 255;
      // The tile id is read unsigned, so ids up to 255 index the arrays directly.
      tileFlags[value] = in.readByte();
    }

    // Read in special tile types
    count = in.readShort();
    while(count-- > 0)
    {
      value = in.readByte();
      int type = in.readByte();
      tileTypes[value & 255] = (byte) type;
    }

    // The trailing short is read and discarded.
    in.readShort();  
  }

  /**
   * Computes the map size in pixels and the range of tiles that fit in the
   * view. The arguments are not used.
   */
  public final void setViewport(int x, int y, int w, int h)
  {
    int cols = 1, rows = 1;
    int x2, y2;

    x2 = cols * mapWidth;
    y2 = rows * mapHeight;
    pixelWidth = x2 * 24;
    pixelHeight = y2 * 24;

    // One extra column covers the partly scrolled tile, and one more covers a width that is not a
    // multiple of 24: a width of 240 gives 11 columns, and 250 gives 12.
    visibleCols = (viewWidth / 24) + 1
        + ((0 == viewWidth % 24) ? 0 : 1);
    visibleRows = (viewHeight / 24) + 1
        + ((0 == viewHeight % 24) ? 0 : 1);

    // Capped at the map size, so maxX and maxY are never negative.
    if(visibleCols > x2)
        visibleCols = x2;

    if(visibleRows > y2)
        visibleRows = y2;

    minX = 0 * mapWidth;
    minY = 0 * mapWidth;
    maxX = cols * mapWidth - visibleCols;
    maxY = rows * mapHeight - visibleRows;

    tileX = -0x40000000;
  }
  
  /** The tiles of the map. */
  protected byte[] tiles;
}
