/*
 * Tile map that loads a level's tiles and derives collision data at half-tile resolution. It also
 * loads a layer's entries, link nodes and sprites, and drives a smoothed camera that stops at the
 * map edges. load reads the tile map and then builds three sub-cell grids from the tile tables;
 * the pixel queries map positions onto 12-pixel sub-cells of the 24-pixel tiles. Node and sprite
 * data go into static tables shared with MapNode and Sprite2, and dispose clears them and releases
 * each sprite acquired during loading.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap3 extends TileMap2 {

	private byte[][] collisionGrid; // 1 where the sub-cell is solid, else 0
	private byte[][] depthGrid; // number of solid sub-cells counted from below
	private byte[][] cellTypes; // 1: solid, 2: flag-1 tile, 3: passable, 4: empty

	/**
	 * Camera centre in world pixels, shared by all instances and eased toward the target in
	 * scrollTo.
	 */
	private static int scrollX;
	private static int scrollY;

	/**
	 * Edge the camera was last clamped to: X is 2 at the left and 3 at the right, Y is 0 at the
	 * top and 1 at the bottom, and -1 means no clamp.
	 */
	private static int clampX = -1;
	private static int clampY = -1;

	/**
	 * Two ints per entry: a raw int followed by a 24-bit value.
	 */
	private int[] entries;

	private static MapNode[] frames;
	static Sprite2[] sprites;

	/**
	 * Id of the layer whose data is loaded, or -1 when none is; loadLayer skips reloading the same
	 * id.
	 */
	public int loadedId = -1;

	private static String loadedPath = null;

	public TileMap3(int tileW, int tileH) {
		super(tileW, tileH);
	}

    public final void load(int levelId) {
        try {
            DataInputStream input;
            // Any failure is swallowed, so a missing or broken resource leaves the previous grids
            // in place.
            input = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append( "/b").append( levelId).toString()));
            readMap(input);
            input.close();
            buildGrids();
        } catch (Exception e) { }
    }

	private void readEntries(DataInputStream in) {
		try {
			// The leading byte is skipped; a count of zero returns without touching the previous
			// entries.
			in.readByte();
			short entryCount;
			if ((entryCount = in.readShort()) == 0) {
				return;
			}
			entries = new int[entryCount << 1];

			for (int i = 0; i < entryCount; i++) {
				entries[i << 1] = in.readInt();

				int low = in.readShort() & 0xFFFF;
				int high = in.readByte() & 0xFF;

				// The short is the low 16 bits: short 0x1234 and byte 0x05 give 0x051234.
				entries[(i << 1) + 1] = low | (high << 16);
			}
		} catch (Exception ioe) {
		}
	}

    private static void readFrames(DataInputStream in) {
        try {
            short linkTotal = in.readShort();
            // MapNode.links is a shared pool that is only appended to. It starts at eight slots
            // per link. When the new links would not fit after lastIndex, it grows to lastIndex
            // plus four times the new total, with the old contents copied over.
            if (MapNode.links == null) {
                MapNode.links = new short[linkTotal << 3];
                MapNode.lastIndex = 0;
            } else if (MapNode.lastIndex + linkTotal > MapNode.links.length) {
                short newArray[] = new short[MapNode.lastIndex + linkTotal * 4];
                System.arraycopy(MapNode.links, 0, newArray, 0, MapNode.links.length);
                MapNode.links = newArray;
                Thread.yield();
            }
            // The slot table holds 16 flagged nodes and is reset, with its count, on each load.
            MapNode.slots = new MapNode[16];
            MapNode.count = 0;
            short frameCount = in.readShort();
            // Dropping both references before System.gc lets the old node array be reclaimed
            // before the new one is allocated.
            frames = null;
            MapNode.all = null;
            System.gc();
            MapNode.all = frames = new MapNode[frameCount];
            for (int i = 0; i < frameCount; i++) {
                MapNode mapNode = new MapNode();
                // 12-bit x and y, flag in bit 24
                int packed = in.readInt();
                // For packed 0x01123456, x is 0x123, y is 0x456, and bit 24 sets the flag.
                mapNode.x = (short) (packed >> 12 & 0xFFF);
                mapNode.y = (short) (packed & 0xFFF);
                mapNode.flagged = (packed >> 24 & 1) != 0;
                if (mapNode.flagged) {
                    // Flagged nodes carry one extra short, which is skipped.
                    in.readShort();
                    MapNode.slots[MapNode.count++] = mapNode;
                }
                // Each node records where its links start in the shared pool and how many follow.
                mapNode.linkIndex = MapNode.lastIndex;
                mapNode.linkCount = (byte) in.readShort();
                for (short linkCount = 0; linkCount < mapNode.linkCount; linkCount++) {
                    MapNode.links[MapNode.lastIndex++] = in.readShort();
                }
                frames[i] = mapNode;
            }
        } catch (Exception e) {
        }
    }

	private void readSprites(DataInputStream in) {
		try {
			in.readShort();
			int spriteCount = in.readShort();
			
			sprites = new Sprite2[spriteCount];
			
			for (int i = 0; i < spriteCount; i++) {
				Sprite2 s = new Sprite2();
				s.readAttributes(in);
				s.active = true;
				s.visible = true;
				
				// An orientation of -1 defaults to 1.
				if (s.forcedOrientation == -1) {
					s.forcedOrientation = 1;
				}
				
				if(s.sequenceId >= 0){
					s.setSequence(s.sequenceId);
					s.update();
				}
				
				// Each acquire here is matched by a release in dispose.
				Sprite2.acquire(s.spriteId);
				sprites[i] = s;
			}
		}
		catch (Exception ioe) {
		}
	}

    public final boolean loadLayer(int layerId, TileTable ttbl) {
        DataInputStream in = null;
        if (layerId == loadedId) {
        	return true;
        }
        try {
	        in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/l").append(layerId).toString()));
	        // Returns false when the stream reports no bytes or any step throws.
	        if (in.available() > 0) {
	            // The three readers must run in this order to match the layout of the layer
	            // resource.
	            readEntries(in);
	            readFrames(in);
	            readSprites(in);
	            in.close();
	            in = null;
	            
	            // set the table flags named by trigger sprites of this layer
	            for (int i = 0; i < sprites.length; i++) {
	                // The flag index is the sprite's speedFactor minus one, so speedFactor 3 sets
	                // flag 2.
	                if (sprites[i].spriteId == Constants2.monkeyType) {
	                    TileTable.setFlag(sprites[i].speedFactor - 1, layerId);
	                }
	            }
	            TileTable.saveFlags();
	            
	            // loadedId changes only after a full successful read, so a failed layer is read
	            // again on the next call.
	            loadedId = layerId;
	            return true;
	        }
        } catch (Exception ex) { 
        	return false;
        } finally {
        	try {
        		// Closes the stream when an exception left it open; the success path has already
        		// closed it and set it to null.
        		if (null != in) {
        			in.close();
        		}
        	} 
        	catch (Exception e) {
        	}
        }
        return false;
    }

	private void buildGrids() {
		// Each grid has two sub-cells per tile in each direction.
		collisionGrid = new byte[mapWidth << 1][mapHeight << 1];
        depthGrid = new byte[mapWidth << 1][mapHeight << 1];
        cellTypes = new byte[mapWidth << 1][mapHeight << 1];
	
		System.out.println("initCZW " + ((mapWidth << 1) * mapHeight << 1));
		System.out.println("initCZW " + ((mapWidth << 1) * mapHeight << 1)/8);
		
        for (int cx = 0; cx < mapWidth << 1; cx++) {
            for (int cy = 0; cy < mapHeight << 1; cy++) {
                int tileX = cx/2;
                int tileY = cy/2;
                // tileTypes holds one 2-bit field per quadrant: bits 0-1 top-left, 2-3 top-right,
                // 4-5 bottom-left and 6-7 bottom-right. A nonzero field makes that sub-cell solid,
                // so for 0x0C only the top-right sub-cell is solid.
                int index = tiles[wrap(tileX, mapWidth) + wrap(tileY, mapHeight)*mapWidth] & 0xFF;
                int tmp = tileTypes[index];
                int z = 0;
                if (cx % 2 == 0 && cy % 2 == 0 && (tmp & 3) != 0) {
                    z = 1;
                }
                tmp >>= 2;
                if (cx % 2 == 1 && cy % 2 == 0 && (tmp & 3) != 0) {
                    z = 1;
                }
                tmp >>= 2;
                if (cx % 2 == 0 && cy % 2 == 1 && (tmp & 3) != 0) {
                    z = 1;
                }
                if (cx % 2 == 1 && cy % 2 == 1 && (tmp >> 2 & 3) != 0) {
                    z = 1;
                }
                collisionGrid[cx][cy] = (byte)z;
            }
        }
        for (int cx = 0; cx < mapWidth << 1; cx++) {
            int depth = 0;
            int field = 0;
            // Columns are walked bottom-up. In tiles whose flag is neither 4 nor 1, each solid
            // sub-cell adds one to depth and shifts later writes two rows further down, so a row's
            // depth lands field rows below it.
            for (int cy = (mapHeight << 1) - 1; cy >= 0; cy--) {
                int tileX = cx/2;
                int tileY = cy/2;
                int index = tiles[wrap(tileX, mapWidth) + wrap(tileY, mapHeight)*mapWidth] & 0xFF;
                if (tileFlags[index] == 4) {
                    if (collisionGrid[cx][cy] == 1) {
                        cellTypes[cx][cy] = 1;
                    } else if (tileTypes[index] == 0) {
                        cellTypes[cx][cy] = 4;
                    } else {
                        cellTypes[cx][cy] = 3;
                    }
                } else if (tileFlags[index] == 1) {
                    cellTypes[cx][cy] = 2;
                } else {
                    cellTypes[cx][cy] = 3;
                    if (collisionGrid[cx][cy] != 0) {
                        depth++;
                        field += 2;
                    }
                }
                // Writes shifted past the last row are dropped.
                if (cy + field < (mapHeight << 1)) {
                    depthGrid[cx][cy + field] = (byte)depth;
                }
                // After row 0, the top field rows that the shift left unwritten are filled with
                // the final depth.
                if (cy == 0) {
                    cy--;
                    while (cy + field >= 0) {
                        if (cy + field < (mapHeight << 1)) {
                            depthGrid[cx][cy + field] = (byte)depth;
                        }
                        cy--;
                    }
                    break;
                }
            }
        }
    }

	public final int getCellType(int x, int y) {
		// Returns the flag of the 24-pixel tile under the point, not the sub-cell type.
		int tileX = x / 24;
		int tileY = y / 24;
		int index = tiles[wrap(tileX, mapWidth) + wrap(tileY, mapHeight) * mapWidth] & 0xFF;
		return tileFlags[index];
	}

	public final int getDepth(int x, int y) {
		// The probe sits 22 pixels below y and is clamped to the last pixel row. Positions then
		// map to 12-pixel sub-cells, so (30, 10) becomes sub-cell (2, 2).
		y += 22;
		
		if (y >= pixelHeight) {
			y = pixelHeight - 1;
		}
		
		int cellX = (x * 2) / 24;
		int cellY = (y * 2) / 24;
		
		if (cellX < 0 || cellY < 0 || cellX >= (mapWidth << 1) || cellY >= (mapHeight << 1)) {
			// Points outside the grid report Integer.MAX_VALUE.
			return 2147483647;
		}
		
		return depthGrid[cellX][cellY];
	}

	public final int getCollision(int x, int y) {
		// Points off the map give 0; coordinates on the far edge that map past the last sub-cell
		// give 2.
		if (!(x >= 0 && y >= 0 && x <= pixelWidth && y <= pixelHeight)) {
			return 0;
		}
		
		int cellX = (x * 2) / 24;
		int cellY = (y * 2) / 24;
		
		if (cellX < 0 || cellY < 0 || cellX >= (mapWidth << 1) || cellY >= (mapHeight << 1)) {
			return 2;
		}
		
		return cellTypes[cellX][cellY];
	}

	public final int adjustY(int x, int y) {
		// Moves y down 24 pixels per blocked sub-cell, so a count of 2 gives y + 48.
		return y + (countBlocked(x, y) * 24);
	}

	public final int countBlocked(int tx, int ty) {
		
		ty += 22;
		
		if (ty >= pixelHeight) {
			ty = pixelHeight - 1;
		}
		
		int cellX = (tx * 2) / 24;
		int cellY = (ty * 2) / 24;
		
		int blockedCellCount = 0;
		// Counts solid sub-cells in the column from the bottom row up to and including the row
		// just below the probe, skipping tiles flagged 4 or 1.
		for (int y = (mapHeight << 1) - 1; y >= 0; y--) {
			int tileX = cellX / 2;
			int tileY = y / 2;
			
			int index = tiles[wrap(tileX, mapWidth) + wrap(tileY, mapHeight) * mapWidth] & 0xFF;
			if (tileFlags[index] != 4 && tileFlags[index] != 1) {
				if (collisionGrid[cellX][y] != 0) {
                    blockedCellCount++;
                }
            }
            
			if (y <= cellY + 1) {
				return blockedCellCount;
			}
        }
        
        return blockedCellCount;
    }

	public final boolean intersects(int x, int y, int dx, int dy) {
		// True when the box reaching dx and dy either side of (x, y) overlaps the map's pixel
		// area, edges included.
		return (!(((x + dx < 0) || (y + dy < 0)) || (((x - dx > pixelWidth) || (y - dy > pixelHeight)))));
	}

	public static void loadTileset(String path) {
		try {
			tileImage = Image.createImage(path);
			// Tiles are 24 pixels wide; a failed load leaves the previous image and count.
			tilesPerRow = (tileImage.getWidth() / 24);
		} catch (Exception ioe) {
		}
	}

	public final void build() {
		setViewport(0, 0, 1, 1);
	}

	public final void scrollTo(int x, int y) {
		// Eases the centre an eighth of the way toward the target: from 100 toward 180 it moves to
		// 110. If the target is then more than half a view away, the centre jumps so the target
		// sits 2 pixels inside the view.
		scrollX = (scrollX * 7 + x) / 8;
		scrollY = (scrollY * 7 + y) / 8;

		if (x > scrollX + viewWidth / 2) {
			scrollX = x - viewWidth / 2 + 2;
		}
		if (x < scrollX - viewWidth / 2) {
			scrollX = x + viewWidth / 2 - 2;
		}
		if (y > scrollY + viewHeight / 2) {
			scrollY = y - viewHeight / 2 + 2;
		}
		if (y < scrollY - viewHeight / 2) {
			scrollY = y + viewHeight / 2 - 2;
		}

		// The centre is then clamped so the view stays inside the map, recording which edge
		// stopped it.
		clampX = -1;
		clampY = -1;

		if (scrollX < viewWidth / 2) {
			scrollX = viewWidth / 2;
			clampX = 2;
		}
		if (scrollY < viewHeight / 2) {
			scrollY = viewHeight / 2;
			clampY = 0;
		}
		if (scrollX > pixelWidth - viewWidth / 2) {
			scrollX = pixelWidth - viewWidth / 2;
			clampX = 3;
		}
		if (scrollY > pixelHeight - viewHeight / 2) {
			scrollY = pixelHeight - viewHeight / 2;
			clampY = 1;
		}
	}

	public static int getExitDirection(int dir) {
		// Returns dir only when it equals the edge code the camera is clamped to on either axis;
		// otherwise returns -1.
		if (dir == clampX) {
			return clampX;
		} else if (dir == clampY) {
			return clampY;
		}

		return -1;
	}

	public final int getOffsetX() {
		// Translation that puts the camera centre at the middle of the view; paint draws with the
		// negated offsets.
		return viewWidth / 2 - scrollX;
	}

	public final int getOffsetY() {
		return viewHeight / 2 - scrollY;
	}

	public final void drawAt(Graphics g, int x, int y) {
		try {
			draw(g, x, y);
		} catch (Exception e) {
		}
	}

	public final void paint(Graphics g) {
		drawAt(g, -getOffsetX(), -getOffsetY());
	}
	
	public final void dispose() {
		loadedId = -1;
		loadedPath = null;

		tileImage = null;
		animFrames = null;
		tileFlags = null;
		tileTypes = null;
		collisionGrid = null;
		depthGrid = null;
		cellTypes = null;

		entries = null;
		frames = null;
		
		// Sprite entries are set to null but the array is kept. Each release pairs with the
		// acquire in readSprites, and the images are refreshed afterwards.
		if (null != sprites) {
			for (int i = 0; i < sprites.length; i++) {
				Sprite2.release(sprites[i].spriteId);
				sprites[i] = null;
			}
		}
		Sprite2.refreshImages();
		System.gc();
	}
}
