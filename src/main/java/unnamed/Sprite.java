/*
 * Loads tile-based animated sprites from binary streams, keeps a shared cache of sprite templates
 * and their images with reference counts, runs their movement scripts each tick and draws them.
 * The tile table read by loadFrameData maps each tile id to an image region and an image index.
 * Each frame lists cells that point at tiles, and each sequence scripts durations, velocities and
 * frame changes. allocate and initSprites must run before any loading, and loadFrameData must run
 * before any sprite is loaded, because reference counting and drawing look tiles up in that table.
 * Loads and unloads are queued by id and applied together by processQueue, which also frees and
 * loads images; instances are made by copying a cached template, then update and paint run per
 * tick.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
   /**
    * Pending requests stored as Integer values: a value of id is a load and -id - 1 is an unload,
    * so an unload of id 0 is stored as -1.
    */
   private static Vector loadQueue = new Vector();
   private static Image[] images;
   /**
    * Per image slot, the low seven bits hold the number of consecutive variant slots starting
    * there; the top bit is set from bit 4 of the image header.
    */
   private static byte[] imageFlags;
   /**
    * Set by loadFrameData for every image index that some tile uses; processQueue only frees or
    * loads these slots.
    */
   private static boolean[] imageInUse;
   /**
    * Counts the frame cells, across all loaded sprite types, whose tile draws from this image; the
    * image is loaded while the count is above zero and dropped when it reaches zero.
    */
   private static int[] imageRefCount;
   /**
    * Movement scripts: slot 0 is the loop count (0 loops forever), slot 1 the mode, slot 2 the end
    * flags (2 hides, 4 deactivates), and steps start at slot 6.
    */
   private short[][] sequences;
   private short[] currentSequence;
   /**
    * Set during update to the playing sequence index once the read position is within the last
    * four slots, and to -1 otherwise.
    */
   public int nextSequence = -1;
   /**
    * Read position in currentSequence; 0 means no script is running.
    */
   private int sequencePos;
   /**
    * Ticks left in the current step; update advances to the next step when decrementing this
    * reaches -1.
    */
   private int frameTimer;
   private int loopCount;
   private int frameIndex;
   /**
    * Facing used for drawing, as resolveTransform derives it: 0 up, 1 right, 2 down, 3 left.
    */
   private int transform;
   /**
    * When 0 or above, replaces the facing that resolveTransform would derive from velocity.
    */
   protected int forcedTransform = -1;
   public int x;
   public int y;
   public int dx;
   public int dy;
   private int anchorX = 0;
   private int anchorY = 0;
   /**
    * Caps on the size of dx, and on dy, which is also held at 0 or above, when a mode 2 or 3 step
    * sets velocity toward a target.
    */
   private int maxDx = 200;
   private int maxDy = 5;
   /**
    * Number of ticks after start at which the sprite hides and stops; -1 or 0 disables this.
    */
   private int lifeTime = -1;
   private int elapsed = 0;
   public boolean visible = true;
   private byte tickCounter;
   private short offsetX;
   private short offsetY;
   public int speed = 1;
   protected boolean active = false;
   public int type;
   public int flags;
   /**
    * Per frame: byte 0 is the frame type and bytes 1 to 4 the left, top, right and bottom extents,
    * followed by four bytes per cell: signed x, signed y and a big-endian tile id.
    */
   private byte[][] frames;
   /**
    * Selects which variant image, among a tile image's consecutive slots, paint uses; a value out
    * of range falls back to variant 0.
    */
   private int imageOffset;
   public int sequenceIndex = -1;
   private int instances = 0;
   /**
    * Mask used when no per-frame mask applies; -1 draws every cell.
    */
   private long defaultFlags = -1L;
   /**
    * Optional per-frame lists of cell visibility masks with one bit per cell; flagIndex picks the
    * entry.
    */
   private long[][] frameFlags;
   public int flagIndex = -1;
   /**
    * When set, a frame's first cell tests the highest mask bit in use and later cells test lower
    * bits.
    */
   private boolean flagsReversed = true;
   /**
    * Five bytes per tile: source x, source y, width, height, image index.
    */
   private static byte[] frameData;
   /**
    * Cached extent of the current frame's cells; -1 or 0 means recompute, and update resets it to
    * -1 each tick.
    */
   private int boundsWidth = -1;
   private int boundsHeight = -1;
   private int minX = -1;
   private int maxX = -1;
   private int minY = -1;
   private int maxY = -1;
   /**
    * Mode 0 hides cells whose tile id is in ignoreIds; mode 1 shifts source regions by group
    * offsets; other values change nothing.
    */
   private int collisionMode = -1;
   private int[] ignoreIds;
   /**
    * Per group: tile ids relative to collisionBase, the x and y shift tables, and the entry of
    * those tables currently in use.
    */
   private int[][] collisionIds;
   private int[][] collisionDx;
   private int[][] collisionDy;
   private int[] collisionIndex;
   private int collisionGroups;
   private int collisionBase;
   /**
    * Templates indexed by sprite type, loaded by processQueue; spriteRefCount counts outstanding
    * load requests, and a template is dropped when its count returns to zero.
    */
   public static Sprite[] spriteCache;
   private static int[] spriteRefCount;

   /**
    * Reads the tile table in groups that share one image index, so the index is read once per
    * group but stored with every tile, and read as unsigned. imageInUse must already exist from
    * allocate. Example: a group of size 2 with image 7 fills ten bytes, as two four-byte regions
    * each followed by 7.
    */
   public static void loadFrameData(DataInputStream in) throws IOException {
      short tileCount = in.readShort();
      frameData = new byte[tileCount * 5];
      int pos = 0;

      // each tile: 4 bytes of region data followed by its image index
      for(int groups = in.readShort(); groups > 0; --groups) {
         short groupSize = in.readShort();
         byte imageIndex = in.readByte();

         for(int remaining = groupSize; remaining > 0; --remaining) {
            in.readFully(frameData, pos, 4);
            pos += 4;
            frameData[pos++] = imageIndex;
            imageInUse[imageIndex & 255] = true;
         }
      }

   }

   /**
    * Sizes the per-image tables; must run before loadFrameData or processQueue index them.
    */
   public static void allocate(int count) {
      images = new Image[count];
      imageInUse = new boolean[count];
      imageRefCount = new int[count];
      imageFlags = new byte[count];
   }

   public Sprite() {
   }

   /**
    * Copies from another sprite through copyFrom, so the same type check and the same shared
    * arrays apply.
    */
   public Sprite(Sprite source) {
      this.copyFrom(source);
   }

   /**
    * Builds an instance from a stream. The type byte is loaded into the cache at once, which adds
    * a reference that a later queueUnload must match. The template is then copied, and tagged
    * records override fields. imageOffset is reset to 0 before the records, so only tag 11 sets
    * it.
    */
   public final void readFrame(DataInputStream in) throws IOException {
      this.type = in.readByte() & 255;
      queueLoad(this.type);
      processQueue();
      Sprite template = spriteCache[this.type];
      this.copyFrom(template);
      this.imageOffset = 0;

      // Each record is a tag byte followed by its value; a tag outside 0 to 13 consumes only the
      // tag byte.
      for(short count = in.readShort(); --count >= 0; ) {
         switch(in.readByte()) {
         case 0:
            this.lifeTime = in.readShort();
            break;
         case 1:
            this.offsetX = in.readShort();
            break;
         case 2:
            this.offsetY = in.readShort();
            break;
         case 3:
            this.anchorX = in.readByte();
            break;
         case 4:
            this.anchorY = in.readByte();
            break;
         case 5:
            this.visible = in.readBoolean();
            break;
         case 6:
            this.x = in.readShort();
            break;
         case 7:
            this.y = in.readShort();
            break;
         case 8:
            this.maxDx = in.readByte();
            break;
         case 9:
            this.speed = in.readByte() & 255;
            break;
         case 10:
            this.maxDy = in.readByte();
            break;
         case 11:
            this.imageOffset = in.readByte();
            break;
         case 12:
            this.flags = in.readInt();
            break;
         case 13:
            this.sequenceIndex = in.readByte();
            break;
         default:
            break;
         }
      }

   }

   /**
    * Parses a sprite's binary form into frames and sequences. The first two shorts are read and
    * discarded. The option bits select per-frame masks, int or long masks, and reversed mask
    * order. When masks exist they sit between a frame's 5 header bytes and its cells, so the
    * header is read first, then the masks, then the cells into the same array.
    */
   private void loadSprite(DataInputStream in) throws IOException {
      in.readShort();
      in.readShort();
      long options = in.readLong();
      boolean hasFrameFlags = (options & 1L) != 0L;
      boolean longFlags = (options & 2L) != 0L;
      this.flagsReversed = (options & 4L) != 0L;
      short frameCount = in.readShort();
      this.frames = new byte[frameCount][];

      for(int frame = 0; frame < frameCount; ++frame) {
         // A frame holds 5 header bytes plus 4 per cell; example: a cell count of 3 gives 5 + 12 =
         // 17 bytes.
         int size = 5 + (in.readShort() << 2);
         byte[] data = new byte[size];
         if (hasFrameFlags) {
            in.readFully(data, 0, 5);
            short flagCount;
            if ((flagCount = in.readShort()) > 0) {
               // The mask table is created only once some frame has masks; frames without masks
               // keep a null entry, which paint checks.
               if (this.frameFlags == null) {
                  this.frameFlags = new long[frameCount][];
               }

               this.frameFlags[frame] = new long[flagCount];

               for(int i = 0; i < flagCount; ++i) {
                  if (longFlags) {
                     this.frameFlags[frame][i] = in.readLong();
                  } else {
                     this.frameFlags[frame][i] = in.readInt();
                  }
               }
            }

            if (data.length - 5 > 0) {
               in.readFully(data, 5, data.length - 5);
            }
         } else {
            in.readFully(data);
         }

         this.frames[frame] = data;
      }

      // The frame count variable is reused for the number of sequences.
      frameCount = in.readShort();
      this.sequences = new short[frameCount][];

      for(int index = 0; index < this.sequences.length; ++index) {
         int steps = in.readShort();
         byte mode = in.readByte();
         // Six header slots, then two shorts per step for mode 4 (duration and frame) or four
         // otherwise; example: mode 0 with 3 steps gives 18 shorts.
         short[] sequence = new short[6 + (mode == 4 ? 2 : 4) * steps];
         sequence[1] = (short)mode;
         sequence[0] = (short)in.readByte();
         sequence[2] = (short)in.readByte();

         for(int i = 6; i < sequence.length; ++i) {
            sequence[i] = in.readShort();
         }

         sequence[3] = Short.MAX_VALUE;
         this.sequences[index] = sequence;
      }

   }

   /**
    * Lets the sprite update and draw, and restarts its lifetime count.
    */
   public final void start() {
      this.active = true;
      this.elapsed = 0;
   }

   public final void stop() {
      this.active = false;
   }

   /**
    * Axis-aligned box test in world coordinates using each frame's header extents, inclusive on
    * all sides; mirrored extents are used when a sprite faces left.
    */
   public final boolean overlaps(Sprite other) {
      return this.x + this.getRight() >= other.x + other.getLeft() && this.x + this.getLeft() <= other.x + other.getRight() && this.y + this.getBottom() >= other.y + other.getTop() && this.y + this.getTop() <= other.y + other.getBottom();
   }

   /**
    * The same inclusive box test, against a single point.
    */
   public final boolean containsPoint(int px, int py) {
      return this.x + this.getRight() >= px && this.x + this.getLeft() <= px && this.y + this.getBottom() >= py && this.y + this.getTop() <= py;
   }

   /**
    * Tests only this sprite's origin against the other sprite's box.
    */
   public final boolean isInside(Sprite other) {
      return this.x >= other.x + other.getLeft() && this.x <= other.x + other.getRight() && this.y >= other.y + other.getTop() && this.y <= other.y + other.getBottom();
   }

   /**
    * Returns the cell extent of the current frame, computed lazily; a result of zero is recomputed
    * on every call.
    */
   public final int getWidth() {
      if (this.boundsWidth <= 0) {
         this.computeBounds();
      }

      return this.boundsWidth;
   }

   public final int getHeight() {
      if (this.boundsHeight <= 0) {
         this.computeBounds();
      }

      return this.boundsHeight;
   }

   /**
    * Scans the current frame's cells, taking the minimum cell position and the maximum of cell
    * position plus the tile's width or height from frameData. Example: a cell at x -4 of width 8
    * and one at x 2 of width 6 give minX -4, maxX 8 and width 12. Any exception, such as no frames
    * or no tile table, leaves both sizes at 0.
    */
   private void computeBounds() {
      try {
         byte[] frame = this.frames[this.frameIndex];
         this.minX = Integer.MAX_VALUE;
         this.maxX = Integer.MIN_VALUE;
         this.minY = Integer.MAX_VALUE;
         this.maxY = Integer.MIN_VALUE;
         int pos = 5;

         while(pos < frame.length) {
            byte cellX = frame[pos++];
            byte cellY = frame[pos++];
            int tile;
            // The tile id is built from two bytes, high byte first; offset 2 into its table entry
            // is the tile's width.
            int tileOffset = (tile = (short)((short)(frame[pos++] & 255) << 8) | (short)(frame[pos++] & 255)) * 5;
            tileOffset += 2;
            byte width = frameData[tileOffset++];
            byte height = frameData[tileOffset];
            if (cellX < this.minX) {
               this.minX = cellX;
            }

            if (cellX + width > this.maxX) {
               this.maxX = cellX + width;
            }

            if (cellY < this.minY) {
               this.minY = cellY;
            }

            if (cellY + height > this.maxY) {
               this.maxY = cellY + height;
            }
         }

         this.boundsWidth = this.maxX - this.minX;
         this.boundsHeight = this.maxY - this.minY;
      } catch (Exception e) {
         this.boundsWidth = 0;
         this.boundsHeight = 0;
      }

   }

   public final void setCollisionMode(int mode) {
      this.collisionMode = mode;
   }

   public final void setIgnoreIds(int[] ids) {
      this.ignoreIds = ids;
   }

   /**
    * Sets up four empty groups; each must be filled by setCollisionData or setCollisionRange,
    * because paint reads every group in mode 1.
    */
   public final void initCollision(int count) {
      this.collisionIds = new int[4][];
      this.collisionDx = new int[4][];
      this.collisionDy = new int[4][];
      this.collisionIndex = new int[4];
      this.collisionGroups = 4;
   }

   /**
    * Stores the arrays by reference; offsetsX and offsetsY are indexed by the group's collision
    * index, not by the position of the matching id.
    */
   public final void setCollisionData(int group, int[] ids, int[] offsetsX, int[] offsetsY) {
      this.collisionIds[group] = ids;
      this.collisionDx[group] = offsetsX;
      this.collisionDy[group] = offsetsY;
   }

   /**
    * Chooses which entry of the group's shift tables paint applies.
    */
   public final void setCollisionIndex(int group, int index) {
      this.collisionIndex[group] = index;
   }

   /**
    * Fills a group with the consecutive ids first to last inclusive; example: 3 and 5 give {3, 4,
    * 5}. A last value below first - 1 throws NegativeArraySizeException.
    */
   public final void setCollisionRange(int group, int first, int last, int[] offsetsX, int[] offsetsY) {
      int[] ids = new int[last - first + 1];

      for(int id = first; id <= last; ++id) {
         ids[id - first] = id;
      }

      this.setCollisionData(group, ids, offsetsX, offsetsY);
   }

   /**
    * Value subtracted from each tile id before it is matched against group ids in mode 1.
    */
   public final void resetCollisionBase(int value) {
      this.collisionBase = value;
   }

   /**
    * Draws each cell of the current frame as a region of its tile's image, placed at the origin
    * plus the sprite position. It first stores the facing from resolveTransform and maps it to a
    * MIDP transform for the frame type. It then walks the cells, applying the cell mask, the
    * collision mode, variant selection and cell mirroring. Every path returns false.
    */
   public final boolean paint(Graphics graphics, int originX, int originY) {
      if (this.active && this.visible) {
         int baseX = originX + this.x;
         int baseY = originY + this.y;
         this.transform = this.resolveTransform();
         int rotation = 0;
         byte[] frame;
         byte frameType = (frame = this.frames[this.frameIndex])[0];
         // For frame type 2 facing left this passes MIDP transform 2 (mirror). For type 3 facing
         // down it passes 1 (mirror rotated 180, a vertical flip). Type 4 turns by 270, 180 or 90
         // degrees (transforms 6, 3 and 5).
         switch(this.transform) {
         case 0:
         default:
            break;
         case 1:
            rotation = frameType == 4 ? 6 : 0;
            break;
         case 2:
            rotation = frameType == 3 ? 1 : (frameType == 4 ? 3 : 0);
            break;
         case 3:
            rotation = frameType == 2 ? 2 : (frameType == 4 ? 5 : 0);
         }

         // A frame mask applies only when flagIndex is set and this frame has a mask list.
         long cellMask;
         if (this.flagIndex >= 0 && this.frameFlags[this.frameIndex] != null) {
            cellMask = this.frameFlags[this.frameIndex][this.flagIndex];
         } else {
            cellMask = this.defaultFlags;
         }

         // With reversed order the starting bit is the cell count minus one, then steps down;
         // otherwise it starts at bit 0 and steps up. Example: 3 reversed cells start at bit 2
         // (value 4).
         long bit = this.flagsReversed ? 1L << (frame.length - 5 >> 2) - 1 : 1L;
         int pos = 5;

         // Cells at byte offset 251 or later are drawn whatever the mask. The bit moves for
         // skipped cells too, so later cells stay matched to their own bits.
         while(pos < frame.length) {
            // cells whose mask bit is clear are skipped
            if (cellMask != -1L && pos < 251 && (cellMask & bit) == 0L) {
               pos += 4;
               if (this.flagsReversed) {
                  bit >>= 1;
               } else {
                  bit <<= 1;
               }
               continue;
            }

            if (this.flagsReversed) {
               bit >>= 1;
            } else {
               bit <<= 1;
            }

            int cellX = frame[pos++];
            int cellY = frame[pos++];
            int tile = (short)((short)(frame[pos++] & 255) << 8) | (short)(frame[pos++] & 255);
            // Mode 0: a cell whose tile id appears in ignoreIds is not drawn; its bytes and mask
            // bit have already been consumed.
            if (this.collisionMode == 0) {
               boolean ignored = false;

               for(int i = 0; i < this.ignoreIds.length; ++i) {
                  if (tile == this.ignoreIds[i]) {
                     ignored = true;
                  }
               }

               if (ignored) {
                  continue;
               }
            }

            int shiftX = 0;
            int shiftY = 0;
            // Mode 1: for each group containing the tile id minus collisionBase, the shift comes
            // from that group's current index; when several groups match, the last one wins.
            if (this.collisionMode == 1) {
               int localId = tile - this.collisionBase;

               for(int group = 0; group < this.collisionGroups; ++group) {
                  int[] ids = this.collisionIds[group];
                  int index = this.collisionIndex[group];

                  for(int i = 0; i < ids.length; ++i) {
                     if (localId == ids[i]) {
                        shiftX = this.collisionDx[group][index];
                        shiftY = this.collisionDy[group][index];
                     }
                  }
               }
            }

            // Each table entry is five bytes; source coordinates are read unsigned, width and
            // height signed.
            int tileOffset = tile * 5;
            int srcX = frameData[tileOffset++] & 255;
            int srcY = frameData[tileOffset++] & 255;
            byte width = frameData[tileOffset++];
            byte height = frameData[tileOffset++];
            int imageIndex = frameData[tileOffset] & 255;
            // A shift of Integer.MAX_VALUE hides the cell.
            if (shiftX != Integer.MAX_VALUE) {
               int regionX = srcX + shiftX;
               int regionY = srcY + shiftY;
               short imageFlag = (short)imageFlags[imageIndex];
               // The low seven bits of the image's flag are its variant count. Example: with a
               // count of 3, imageOffset 2 uses the slot two after the base, while imageOffset 5
               // uses the base.
               int variant = this.imageOffset < (imageFlag & 127) ? this.imageOffset : 0;
               Image image = images[imageIndex + variant];
               // Cell offsets are mirrored so the cell's far edge lands at minus its near edge.
               // Example: facing left, a cell at x 2 of width 8 moves to -10 and covers -10 to -2.
               if (frameType == 2 || frameType == 4 || frameType == 8) {
                  switch(this.transform) {
                  case 2:
                     cellY = -cellY - height;
                     break;
                  case 3:
                     cellX = -cellX - width;
                     break;
                  default:
                     break;
                  }
               }

               // A vertically flipped type 3 frame flips its cells' rows too.
               if (frameType == 3 && this.transform == 2) {
                  cellY = -cellY - height;
               }

               int drawX = cellX + baseX;
               int drawY = cellY + baseY;
               // A missing image ends the whole paint call, so later cells go undrawn for this
               // tick.
               if (image == null) {
                  return false;
               }

               if (width <= image.getWidth() && regionX <= image.getWidth()) {
                  image.getWidth();
               }

               if (height <= image.getHeight() && regionY <= image.getHeight()) {
                  image.getHeight();
               }

               try {
                  // Anchor 20 is Graphics.TOP | Graphics.LEFT. Errors from drawing one cell are
                  // ignored, so the remaining cells still draw.
                  graphics.drawRegion(image, regionX, regionY, width, height, rotation, drawX, drawY, 20);
               } catch (Exception e) {
               }
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Derives facing from velocity and frame type, keeping the current facing when the relevant
    * velocity is zero. Type 2 faces only left or right and defaults to left; type 3 faces only up
    * or down and defaults to up. Type 4 follows the larger axis and takes the vertical one on
    * ties; example: dx 3, dy -5 faces up. Other types keep the stored facing. Only the forced path
    * writes transform itself.
    */
   private int resolveTransform() {
      if (this.forcedTransform >= 0) {
         return this.transform = this.forcedTransform;
      } else {
         int current = this.transform;
         switch(this.frames[this.frameIndex][0]) {
         case 2:
            if (this.dx != 0) {
               return this.dx < 0 ? 3 : 1;
            }

            if (current == 1 || current == 3) {
               return current;
            }

            return 3;
         case 3:
            if (this.dy != 0) {
               return this.dy < 0 ? 0 : 2;
            }

            return current == 2 ? current : 0;
         case 4:
            if (Math.abs(this.dy) < Math.abs(this.dx)) {
               if (this.dx != 0) {
                  return this.dx < 0 ? 3 : 1;
               }

               return current;
            }

            if (this.dy != 0) {
               return this.dy < 0 ? 0 : 2;
            }

            return current;
         default:
            return current;
         }
      }
   }

   /**
    * Runs one tick: steps the movement script, applies velocity, then checks lifetime. Cached
    * bounds are cleared first because the frame or facing may change. The inner loop keeps reading
    * steps while the countdown hits -1, so consecutive steps of duration 0 all apply in the same
    * tick.
    */
   public final void update() {
      this.boundsWidth = -1;
      this.boundsHeight = -1;
      if (this.active) {
         short[] sequence = this.currentSequence;
         int playing = this.sequenceIndex;
         if (sequence != null && this.sequencePos > 0) {
            while(--this.frameTimer == -1) {
               this.nextSequence = this.sequencePos < sequence.length - 4 ? -1 : playing;
               // At the end of the script a loop is counted. If a positive loop count is reached,
               // the script ends and its end flags apply; otherwise reading restarts at slot 6.
               if (this.sequencePos == sequence.length) {
                  ++this.loopCount;
                  if (this.loopCount >= sequence[0] && sequence[0] > 0) {
                     this.sequencePos = 0;
                     this.currentSequence = null;
                     this.sequenceIndex = -1;
                     if ((sequence[2] & 2) > 0) {
                        this.visible = false;
                     }

                     if ((sequence[2] & 4) > 0) {
                        this.active = false;
                     }
                     break;
                  }

                  this.sequencePos = 6;
                  // For modes other than 2 and 3, a timer of 0 makes the next loop check read the
                  // first step in this same tick.
                  if (sequence[1] != 2 && sequence[1] != 3) {
                     this.frameTimer = 0;
                  }
               } else {
                  // Each step holds a duration, then x and y values except in mode 4, then a frame
                  // index when mode bit 16 is set or in mode 4.
                  this.frameTimer = sequence[this.sequencePos++];
                  int stepX = 0;
                  short stepY = 0;
                  if (sequence[1] != 4) {
                     stepX = sequence[this.sequencePos++];
                     stepY = sequence[this.sequencePos++];
                  }

                  if ((sequence[1] & 16) > 0 || sequence[1] == 4) {
                     this.frameIndex = sequence[this.sequencePos++];
                  }

                  // Horizontal steps are negated while a type 2 frame faces left, so scripts are
                  // written for facing right.
                  if (this.frames[this.frameIndex][0] == 2 && this.resolveTransform() == 3) {
                     stepX = -stepX;
                  }

                  // The low four bits choose how a step's values apply: 0 sets velocity, 1 adds to
                  // it, 2 and 3 steer toward a target, and 4 only changes the frame.
                  switch(sequence[1] & 15) {
                  case 0:
                     this.dx = stepX;
                     this.dy = stepY;
                     break;
                  case 1:
                     this.dx += stepX;
                     this.dy += stepY;
                     break;
                  case 2:
                  case 3:
                     // Mode 2 places the sprite at absolute coordinates read from the step.
                     if (sequence[1] == 2) {
                        this.x = sequence[this.sequencePos++];
                        this.y = sequence[this.sequencePos++];
                     }

                     // slot that receives the duration of the next move
                     int target = this.sequencePos + 3;
                     if ((sequence[1] & 16) > 0) {
                        ++target;
                     }

                     // On the last step the target wraps to slot 6. Once a positive loop count is
                     // reached, the sprite halts and no slot is rewritten.
                     if (target == sequence.length) {
                        ++this.loopCount;
                        if (this.loopCount >= sequence[0] && sequence[0] > 0) {
                           this.dx = 0;
                           this.dy = 0;
                           target = -1;
                        } else {
                           target = 6;
                        }
                     }

                     if (target >= 0) {
                        int distX = sequence[this.sequencePos++];
                        int distY = sequence[this.sequencePos++];
                        // Mode 2 turns the values into distances from the coordinates stored one
                        // and two slots after the target slot.
                        if (sequence[1] == 2) {
                           distX = sequence[target + 1] - distX;
                           distY = sequence[target + 2] - distY;
                        }

                        // Velocity is the distance clamped to plus or minus maxDx horizontally and
                        // to 0 through maxDy vertically; example: a distance of 300 with maxDx 200
                        // gives dx 200.
                        this.dx = distX;
                        if (this.dx > this.maxDx) {
                           this.dx = this.maxDx;
                        } else if (this.dx < -this.maxDx) {
                           this.dx = -this.maxDx;
                        }

                        this.dy = distY;
                        if (this.dy > this.maxDy) {
                           this.dy = this.maxDy;
                        } else if (this.dy < 0) {
                           this.dy = 0;
                        }

                        // The next step's duration becomes its stored value plus the ticks needed
                        // to cover the distance at that velocity, rounded toward zero; example:
                        // 300 / 200 adds 1. Sequences are shared with the template, so every
                        // sprite copied from it sees this rewrite.
                        if (this.dx != 0) {
                           sequence[target] = (short)(sequence[this.sequencePos] + distX / this.dx);
                        } else {
                           // With no move either way, nothing is added.
                           sequence[target] = (short)(sequence[this.sequencePos] + (this.dy != 0 ? distY / this.dy : 0));
                        }
                     }
                     break;
                  default:
                     break;
                  }
               }
            }
         }

         ++this.tickCounter;
         this.x += this.dx;
         this.y += this.dy;
         ++this.elapsed;
         // With lifeTime 30 the sprite hides and stops on the 31st update after start.
         if (this.lifeTime > 0 && this.elapsed > this.lifeTime) {
            this.visible = false;
            this.active = false;
         }
      }

   }

   /**
    * Starts a script at its first step; an index out of range is ignored. Position 6 skips the
    * header, and a timer of 0 makes the next update read the first step at once.
    */
   public final void setSequence(int index) {
      if (index >= 0 && index < this.sequences.length) {
         this.currentSequence = this.sequences[index];
         this.sequencePos = 6;
         this.loopCount = 0;
         this.frameTimer = 0;
         this.sequenceIndex = index;
         this.tickCounter = 0;
      }

   }

   /**
    * Left extent from frame header byte 1. When facing left the box mirrors, so left becomes minus
    * the right extent; example: extents -4 and 10 become -10 and 4.
    */
   private int getLeft() {
      return (this.forcedTransform != -1 ? this.forcedTransform : this.transform) == 3 ? -this.frames[this.frameIndex][3] : this.frames[this.frameIndex][1];
   }

   private int getTop() {
      return this.frames[this.frameIndex][2];
   }

   private int getRight() {
      return (this.forcedTransform != -1 ? this.forcedTransform : this.transform) == 3 ? -this.frames[this.frameIndex][1] : this.frames[this.frameIndex][3];
   }

   /**
    * Subtracting one makes the bottom extent the last covered row for the inclusive box
    * comparisons.
    */
   private int getBottom() {
      return this.frames[this.frameIndex][4] - 1;
   }

   /**
    * Sizes the template cache and its reference counts; the size is the bound on valid sprite
    * types.
    */
   public static void initSprites(int count) {
      spriteCache = new Sprite[count];
      spriteRefCount = new int[count];
   }

   /**
    * Copies placement, motion limits and appearance from a template, sharing its frames, sequences
    * and mask arrays rather than duplicating them. The type must index spriteCache or
    * IllegalArgumentException is thrown, and that type's cached template must exist because its
    * instance counter is incremented and the new value recorded here. Script state, flags, facing
    * and activity are not copied.
    */
   private void copyFrom(Sprite source) {
      this.type = source.type;
      if (this.type >= 0 && this.type < spriteCache.length) {
         this.frameFlags = source.frameFlags;
         this.flagsReversed = source.flagsReversed;
         this.flagIndex = source.flagIndex;
         this.imageOffset = source.imageOffset;
         this.frames = source.frames;
         this.visible = source.visible;
         this.x = source.x;
         this.y = source.y;
         this.dx = source.dx;
         this.dy = source.dy;
         this.offsetX = source.offsetX;
         this.offsetY = source.offsetY;
         this.anchorX = source.anchorX;
         this.anchorY = source.anchorY;
         this.maxDx = source.maxDx;
         this.maxDy = source.maxDy;
         this.speed = source.speed;
         this.lifeTime = source.lifeTime;
         this.instances = ++spriteCache[this.type].instances;
         this.sequences = source.sequences;
      } else {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Only queues the load; nothing happens until processQueue runs.
    */
   public static void queueLoad(int id) {
      loadQueue.addElement(new Integer(id));
   }

   /**
    * Loads one sprite type at once, then requests garbage collection.
    */
   public static void loadAndCollect(int id) {
      queueLoad(id);
      processQueue();
      System.gc();
   }

   /**
    * Queues an unload encoded as -id - 1; example: id 3 is stored as -4.
    */
   public static void queueUnload(int id) {
      loadQueue.addElement(new Integer(-id - 1));
   }

   /**
    * Adds delta to the image count of each cell's tile image across all frames, once per cell.
    * Example: a frame with three cells on image 7 changes image 7's count by three times delta.
    */
   private void adjustRefs(int delta) {
      for(int frame = 0; frame < this.frames.length; ++frame) {
         byte[] data = this.frames[frame];
         int pos = 5;

         while(pos < data.length) {
            pos += 2;
            int tile = (short)((short)(data[pos++] & 255) << 8) | (short)(data[pos++] & 255);
            int imageIndex = frameData[tile * 5 + 4] & 255;
            imageRefCount[imageIndex] += delta;
         }
      }

   }

   /**
    * Applies queued requests in order, drops templates with no references, frees images no longer
    * counted, then loads images now counted. Freeing runs first, with System.gc calls, so released
    * memory can be reclaimed before new images are created. Load and image errors are swallowed,
    * and an image that stays null is tried again on a later call.
    */
   public static void processQueue() {
      int imageCount = imageRefCount.length;

      int id;
      // negative entries are unload requests, stored as -id - 1
      for(int i = 0; i < loadQueue.size(); ++i) {
         if ((id = (Integer)loadQueue.elementAt(i)) < 0) {
            id = -(id + 1);
            // The template's image counts drop only when its last reference goes.
            if (--spriteRefCount[id] == 0) {
               spriteCache[id].adjustRefs(-1);
            }
         } else if (++spriteRefCount[id] == 1) {
            if (spriteCache[id] != null) {
               System.out.println("Sprite.ensureResources(): ASSERTION --- loading sprite at not null chache position");
            }

            spriteCache[id] = new Sprite();

            try {
               spriteCache[id].type = id;
               spriteCache[id].loadSprite(new DataInputStream(new SpriteInputStream(id)));
            } catch (IOException e) {
            }

            spriteCache[id].adjustRefs(1);
         }
      }

      // Templates at zero references are removed from the cache, including types never requested.
      for(int i = 0; i < spriteRefCount.length; ++i) {
         if (spriteRefCount[i] == 0) {
            spriteCache[i] = null;
         }
      }

      loadQueue.removeAllElements();

      for(id = 0; id < imageCount; ++id) {
         if (imageInUse[id]) {
            if (imageRefCount[id] == 0 && images[id] != null) {
               // Clears the base slot and the following variant slots that its flag counts, then
               // resets the flag.
               int first = id;
               images[first] = null;
               int variants = imageFlags[first] & 127;
               imageFlags[first] = 0;

               for(int i = 0; i < variants; ++i) {
                  images[first + i] = null;
               }
            }

            System.gc();
         }
      }

      for(id = 0; id < imageCount; ++id) {
         if (imageInUse[id]) {
            if (imageRefCount[id] > 0 && images[id] == null) {
               try {
                  DataInputStream in;
                  // Images come from the resource /s followed by the index; mode -1 lets
                  // multi-variant images fill consecutive slots.
                  loadImage(in = new DataInputStream(GameApp.getResource("/s" + id)), images, imageFlags, id, -1, true);
                  in.close();
               } catch (Throwable e) {
               }
            }

            System.gc();
         }
      }

   }

   /**
    * Reads one image record: a header byte, a data length and the data. Header bit 2 marks several
    * variants, with their count after the data, and header bit 4 sets the top flag bit. A zero
    * length stores nothing, and slots that already hold an image are not replaced. The slot's flag
    * gets the variant count, which paint and processQueue read with the top bit masked off.
    */
   private static void loadImage(DataInputStream in, Image[] targets, byte[] targetFlags, int index, int variantMode, boolean flag) throws IOException {
      short variantBits = 0;
      Image image = null;
      byte header = in.readByte();
      short length = in.readShort();
      boolean single = false;
      if ((header & 2) == 0) {
         single = true;
         variantMode = 0;
      }

      if (length == 0) {
         return;
      }

      byte[] data = new byte[length];
      in.readFully(data);
      short count = 1;
      if (!single) {
         count = in.readShort();
      }

      int slot;
      // Multi-variant path: variant v goes into slot index + v.
      if (variantMode < 0) {
         // every further variant is the base image with patched bytes
         slot = index;
         byte[] variant = new byte[length];

         for(int v = 0; v < count; ++v) {
            variantBits = (short)(variantBits | 1 << v + 8);
            System.arraycopy(data, 0, variant, 0, data.length);
            // Variant 0 is the base data unchanged. Each later variant starts again from the base,
            // so patches do not accumulate.
            if (v > 0) {
               int patches;
               // The patch count is a byte, or, when that byte is 0, a short that follows. Each
               // patch is an offset short and a replacement byte; example: a count byte of 7 means
               // seven patches.
               if ((patches = in.readByte() & 255) == 0) {
                  patches = in.readShort();
               }

               for(int p = 0; p < patches; ++p) {
                  variant[in.readShort()] = in.readByte();
               }
            }

            if (targets[slot] == null) {
               try {
                  targets[slot] = Image.createImage(variant, 0, variant.length);
               } catch (Exception e) {
               }
            }

            ++slot;
         }
      } else {
         // Single-image path, also taken whenever the header lacks the variant bit, because that
         // forces mode 0.
         slot = 0;
         variantBits = (short)(variantBits | 256);
         if (targets[index] == null) {
            try {
               image = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
            }

            targets[index] = image;
         }
      }

      targetFlags[index] = (byte)count;
      targetFlags[index] |= (byte)variantBits;
      if ((header & 4) != 0) {
         targetFlags[index] |= Byte.MIN_VALUE;
      }

   }
}
