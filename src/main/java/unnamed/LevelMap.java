package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map with extra grids at twice the tile resolution. Tiles are 24 pixels, so each grid cell
 * covers a 12-pixel sub-cell and each tile splits into 2 x 2 sub-cells.
 */
final public class LevelMap extends TileMap {

	private byte occupancyGrid[][];
	private byte distanceGrid[][];
	private byte cellKindGrid[][];

	private static int cameraX, cameraY;
	/**
	 * Edge codes written by followCamera: -1 none, 2 left, 3 right, 0 top, 1 bottom.
	 */
	private static int viewportClampX = -1, viewportClampY = -1;

	// level section entries
	private int sectionEntries[];

	// level sections
	private static LevelCell sections[];

	// level entities
	static Sprite entitySprites[];

	// level number
	public int currentLevel = -1;

	private static String mapName = null;


	// ===========================================================


	public LevelMap( int numCols, int numRows ) {

		// create the map
		super( numCols, numRows );
	}

	// ===========================================================

  public final void loadMap(int num) {
		// Reads resource "/b" + num and swallows any failure. The grids are only rebuilt when the
		// map loaded without throwing.
		try {
			// load level description
			DataInputStream is = new DataInputStream( this.getClass().getResourceAsStream( "/b" + num ) );
			// load the map
			super.load(is);
			is.close();
			// index the cells
			initCellGrid();
		} catch( Throwable t ) {
		}
	}
  
  /**
   * Layout is one skipped byte, a short count, then per entry an int and a 24-bit value, stored as
   * the pair at 2i and 2i+1. A zero count leaves the previous array in place.
   */
  private void readEntries(DataInputStream d) {
    int nEntries;
    try {
      d.readByte();
      if ((nEntries = d.readShort()) == 0) return;
      sectionEntries = new int[nEntries << 1];

      // read entries
      for (int i = 0; i < nEntries; i++) {
        sectionEntries[ i << 1 ] = d.readInt();
        int low = d.readShort() & 0xFFFF;
        int high = d.readByte() & 0xFF;
        // An unsigned short low of 0x1234 with a byte high of 0x05 gives 0x051234.
        sectionEntries[ (i << 1) + 1 ] = low | (high << 16);
      }
    } catch(Exception e) {}
  }
  
  /**
   * The indices pool is shared by all sections and keeps growing across levels, because capacity
   * is only reset on the first allocation. Each section records its start offset and entry count
   * in it.
   */
  private static void readSections(DataInputStream d) {
    int nCells, nSections;
    try {
      if (LevelCell.indices == null) {
        nCells = d.readShort();
        LevelCell.indices = new short[nCells << 3];
        LevelCell.capacity = 0;
      } else {
        nCells = d.readShort();
        if (LevelCell.capacity + nCells > LevelCell.indices.length) {
          // add space in the indices array
          final short[] grown = new short[LevelCell.capacity + (nCells << 2)];
          System.arraycopy(LevelCell.indices, 0, grown, 0, LevelCell.indices.length);
          LevelCell.indices = grown;
          Thread.yield();
        }
      }
      // Holds at most 16 visible sections, and the count restarts for each level.
      LevelCell.all = new LevelCell[16];
      LevelCell.count = 0;

      // read sections
      nSections = d.readShort();
      // Old sections are dropped and collected before the new array is allocated, so both never
      // need to fit in memory at once.
      sections = null;
      LevelCell.registry = null;
      System.gc();
      LevelCell.registry = sections = new LevelCell[nSections];

      final LevelCell[] all = LevelCell.all;
      for (int i = 0; i < nSections; i++) {
        final LevelCell cell = new LevelCell();
        
        // read header
        // Bits 0-11 hold the row, 12-23 the column and bit 24 the visible flag. For example,
        // 0x01005003 gives column 5, row 3, visible.
        int code = d.readInt();
        cell.column = (short) ((code >> 12) & 0xFFF);
        cell.row = (short) (code & 0xFFF);
        cell.visible = (((code >> 24) & 1) != 0);
        if (cell.visible) {
          // Visible sections carry one extra short, which is skipped.
          d.readShort();
          all[ LevelCell.count++ ] = cell;
        }
        
        // read objects
        cell.index = LevelCell.capacity;
        cell.depth = (byte) d.readShort();
        for (short j = 0; j < cell.depth; j++) {
          LevelCell.indices[ LevelCell.capacity++ ] = d.readShort();
        }
        sections[i] = cell;
      }
    } catch (Exception e) {
    }
  }
  
  /**
   * Layout is one skipped short, a short count, then one frame record per sprite. Every sprite
   * starts active and visible, a forced transform of -1 becomes 1, and a non-negative sequence
   * index is applied and advanced once. Each type is queued for loading.
   */
  private void readObjects(final DataInputStream d) {
    try {
      d.readShort();
      entitySprites = new Sprite[ d.readShort() ];
      for (int i = 0; i < entitySprites.length; i++) {
        Sprite s = new Sprite();
        s.readFrame(d);
        s.active = true;
        s.visible = true;
        if(s.forcedTransform == -1) s.forcedTransform = 1;
        if(s.sequenceIndex >= 0) {
          s.setSequence(s.sequenceIndex);
          s.update();
        }
        Sprite.queueLoad( s.type );
        entitySprites[i] = s;
      }
    } catch (Exception e) {
    }
  }
  
  /**
   * Loads the level data (state 5) or stores the progress for the loaded level (state 6).
   *  
   * @param state
   * @param num
   * @param sp
   * @return false if the level resource is empty, true otherwise
   */
  public final boolean enterLevel(int state, int num, ScriptTable sp) {
    // State 5 reads entries, sections and objects in that order, which must match the resource
    // layout. State 6 needs sprites already loaded. Any exception, and any other state, returns
    // true.
    DataInputStream stream = null;
		try {
  		switch(state) {
  	  case 5:
    		stream = new DataInputStream( this.getClass().getResourceAsStream( "/l" + num ) ); 
    		// Only an empty resource gives false.
    		if (stream.available() > 0) {
    		  readEntries(stream);
    		  readSections(stream);
    		  readObjects(stream);
    		  stream.close();
    		  // Nulling after close keeps the finally block from closing the stream twice.
    		  stream = null;
          return true; // succeeded
     		}
  		  return false; // failed
  	  case 6:
        for (int i=0;i<entitySprites.length;i++) {
          // advance the starting level of the game to last attained level
          if( entitySprites[i].type == Constants2.monkeyType ) {
            // Each checkpoint sprite passes its speed minus one together with the level number.
            ScriptTable.setState( entitySprites[i].speed - 1, num );
          }
        }
        ScriptTable.saveState();
  		  this.currentLevel = num;
  		  break;
		  }
		  return true;
		} catch( Exception e ) {
		  return true;
		} finally {
		  try {
		    if (null != stream) stream.close();
		  } catch (Exception ignored) {
		  }
		  
			stream = null;
		}
  }
	
  /**
   * Reads the level configuration from a resource.
   * 
   * @param num
   *          level configuration number
   * @param sp
   *          persistence manager
   * @return boolean false if the level resource is empty, true otherwise.
   */
	public final boolean changeLevel( int num, ScriptTable sp ) {
	  // If the level is already current, nothing is reloaded or saved. currentLevel is only set
	  // after a successful load and save, so a failed attempt is retried on the next call. An
	  // exception still returns true.
	  if (num == currentLevel) return true;
    DataInputStream stream = null;
		try {
  		stream = new DataInputStream( this.getClass().getResourceAsStream( "/l" + num ) );
  		if (stream.available() > 0) {
  		  readEntries(stream);
  		  readSections(stream);
  		  readObjects(stream);
  		  stream.close();
  		  stream = null;
        for (int i=0;i<entitySprites.length;i++) {
          // advance the starting level of the game to last attained level
          if( entitySprites[i].type == Constants2.monkeyType ) {
            ScriptTable.setState( entitySprites[i].speed - 1, num );
          }
        }
        ScriptTable.saveState();
        currentLevel = num;
        return true; // succeeded
   		}
		} catch( Exception e ) {
		  return true;
		} finally {
		  try {
		    if (null != stream) stream.close();
		  } catch (Exception ignored) {
		  }
		  
			stream = null;
		}
    return false; // failed
	}
	
	/**
	 * Initializes the cell grid from the data on the current tiled map.
	 * 
	 */
	private void initCellGrid() {
		
		// reserve space for the occupancy grids
		occupancyGrid = new byte[ mapWidth << 1 ][ mapHeight << 1 ];
		distanceGrid = new byte[ mapWidth << 1 ][ mapHeight << 1 ];
		cellKindGrid = new byte[ mapWidth << 1 ][ mapHeight << 1 ];
		
		// Logs the sub-cell count, 4 x width x height (a 10 x 8 map gives 320), and that count
		// divided by 8.
		System.out.println("initCZW "+((mapWidth << 1) * mapHeight << 1));
		System.out.println("initCZW "+((((mapWidth << 1) * mapHeight << 1))/8));
		// get occupancy grid from tile map
		for( int icol = 0; icol < (mapWidth << 1); ++icol ) {
			for( int irow = 0; irow < (mapHeight << 1); ++irow  ) {
					
				// get the current tile
				
				int col = icol/2, row = irow/2;
				int tileId = super.mapData[ wrap(col, mapWidth) + wrap(row, mapHeight) * mapWidth ] & 0xFF;
				// Holds four 2-bit corner fields: bits 0-1 top-left, 2-3 top-right, 4-5
				// bottom-left, 6-7 bottom-right. A non-zero field marks that sub-cell occupied, so
				// 0x0C fills only the top-right. The shifts are arithmetic on a byte, but only the
				// low two bits are ever tested.
				byte tileAnim = this.tileAnim[tileId];
				
				// set the occupancy to zero
				int occupied = 0;
				
				// test the corners of the sub-tile
				
				if( icol % 2 == 0 && irow % 2 == 0 && (tileAnim & 3) != 0 ) occupied = 1;
				tileAnim >>= 2;
				if( icol % 2 == 1 && irow % 2 == 0 && (tileAnim & 3) != 0 ) occupied = 1;
				tileAnim >>= 2;
				if( icol % 2 == 0 && irow % 2 == 1 && (tileAnim & 3) != 0 ) occupied = 1;
				tileAnim >>= 2;
				if( icol % 2 == 1 && irow % 2 == 1 && (tileAnim & 3) != 0 ) occupied = 1;
				
				occupancyGrid[icol][irow] = (byte) occupied;
			}
		}
		
		// build distance grid from the occupancy grid and the map data
		
		// for each column...
		for( int icol = 0; icol < (mapWidth << 1); ++icol ) {
			// Scans each column bottom-up. distance counts occupied sub-cells whose tile flag is
			// neither 4 nor 1, and each such sub-cell moves every later write two rows further
			// down.
			int distance = 0;
			int extra = 0;
			// for each row (from bottom to top)...
			for( int irow = (mapHeight << 1)-1; irow >= 0; --irow ) {
				
				int col = icol/2, row = irow/2;
				
				int tileId = super.mapData[ wrap(col, mapWidth) + wrap(row, mapHeight) * mapWidth ] & 0xFF;
				
				// determine cell type
				if( tileFlags[tileId] == 4 ) {
					if( occupancyGrid[icol][irow] == 1 ) {
						cellKindGrid[icol][irow] = 1;
					} else if( tileAnim[tileId] == 0 ) {
						cellKindGrid[icol][irow] = 4;
					} else {
						cellKindGrid[icol][irow] = 3;
					}
				} else {
					if( tileFlags[tileId] == 1 ) {
						cellKindGrid[icol][irow] = 2;
					} else {
						cellKindGrid[icol][irow] = 3;

						if( occupancyGrid[icol][irow] != 0 ) {
							++distance;
							extra += 2;
						}
					}
				}
				
				// set the distance to current; writes shifted past the last row are dropped
				if( irow + extra < ( mapHeight << 1 ) ) distanceGrid[icol][irow + extra] = (byte) ( distance );
				
				// After the top row, rows extra-1 up to 0 receive the final distance. irow is left
				// negative, which also ends the row loop.
				if( irow == 0 ) {
					// copy the distance to parent nodes
					irow--;
					while( irow + extra >= 0 ) {
						if( irow + extra < ( mapHeight << 1 ) ) distanceGrid[icol][irow + extra] = (byte)( distance);
						irow--;
					}
				}
			}
		}		
	}
	
	
	/**
	 * Returns the LevelMap cell type at a specified point.
	 * 
	 * @param x
	 *          x coordinate
	 * @param y
	 *          y coordinate
	 *          
	 * @return LevelMap cell type (0 = empty)
	 */
	public final int getCellType( int x, int y ) {
		// Division truncates toward zero, so x from -23 to 23 all fall in column 0.
		final int col = x / 24;
		final int row = y / 24;
		
		int tileId = super.mapData[ wrap(col, mapWidth) + wrap(row, mapHeight) * mapWidth ] & 0xFF;
		
		return tileFlags[tileId];
	}
	
	/**
	 * Returns the distance of the lowest current sub-cell to the closest obstacle cell.
	 * 
	 * @param x
	 *          x coordinate
	 * @param y
	 *          y coordinate
	 * 
	 * @return the distance (0 = colliding, 1 = close to collision, etc)
	 */
	public final int getDistance( int x, int y ) {
		
		// Samples 22 pixels below y, clamped to the last pixel row.
		y += 22;
		if( y >= pixelHeight ) y = pixelHeight - 1;
		
		// x*2/24 equals x/12, so x = 30 gives sub-cell 2.
		final int subTileX = x * 2 / 24;
		final int subTileY = y * 2 / 24;
				
		// playfield cell
		if( subTileX >= 0 && subTileY >= 0 && subTileX < ( mapWidth << 1 ) && subTileY < ( mapHeight << 1 ) ) {
			return distanceGrid[ subTileX ][ subTileY ];
		}
		
		// out of bounds
		return Integer.MAX_VALUE;
	}
	
	/**
	 * Returns 0 outside isInBounds. Because its edges are inclusive, positions it accepts can
	 * still lie past the grid, and those return 2.
	 */
	public final int getCellKind( int x, int y ) {
		// check bounds
		if( !this.isInBounds( x, y, 0, 0 ) ) return 0;
		
		final int subTileX = x * 2 / 24;
		final int subTileY = y * 2 / 24;
				
		// playfield cell
		if( subTileX >= 0 && subTileY >= 0 && subTileX < ( mapWidth << 1 ) && subTileY < ( mapHeight << 1 ) ) {
			return cellKindGrid[ subTileX ][ subTileY ];
		}
		
		// out of bounds
		return 2;
	}
	
	/**
	 * Returns the id of the lowest current sub-cell.
	 * 
	 * @param x
	 *          x coordinate
	 * @param y
	 *          y coordinate
	 * 
	 * @return the id of the lowest current sub-cell
	 */
	public final int getCellIndex( int x, int y ) {
		
		final int cellCount = countOpenCells(x, y);
		
		// With y = 100 and two counted sub-cells, the result is 148.
		return y + cellCount * 24;
	}
	
	/**
	 * Counts occupied sub-cells, using the same flag rule as the distance grid, from the bottom
	 * row up to and including row subTileY + 1. x must map to a sub-column inside the grid,
	 * because occupancyGrid is indexed without a check.
	 */
	public final int countOpenCells(int x, int y) {
		y += 22;
		if( y >= pixelHeight ) y = pixelHeight - 1;
		
		final int subTileX = x * 2 / 24;
		final int subTileY = y * 2 / 24;
		
		// count the occupied sub-cells of the column from the bottom up
		int cellCount = 0;
		
		for( int irow = (mapHeight << 1)-1; irow >= 0; --irow ) {
			
			int col = subTileX/2, row = irow/2;
			
			int tileId = super.mapData[ wrap(col, mapWidth) + wrap(row, mapHeight) * mapWidth ] & 0xFF;
			
			if( tileFlags[tileId] != 4 && tileFlags[tileId] != 1 && occupancyGrid[ subTileX ][ irow ] != 0 ) ++cellCount;
			
			if( irow <= subTileY + 1 ) break;
		}
		return cellCount;
	}

	/**
	 * Returns true if the specified bounding box is in the screen bounds.
	 * 
	 * @param x
	 *          center x coordinate
	 * @param y
	 *          center y coordinate
	 * @param dX
	 *          horizontal radius
	 * @param dY
	 *          vertical radius
	 *          
	 * @return true if the specified bounding box is in the screen bounds
	 */
	public final boolean isInBounds( int x, int y, int dX, int dY ) {
		// Edges are inclusive: a box touching x = pixelWidth still counts as inside.
		if( x + dX >= 0 && y + dY >= 0 && x - dX <= super.pixelWidth && y - dY <= pixelHeight ) return true;
		return false;
	}
	
	// ===========================================================
	
	public static void loadTileset( String imagePath ) {
		try {
			// load the tileset image 
			tileImage = Image.createImage( imagePath );			
			// Tiles are 24 pixels wide. On failure, the previous image and row count stay.
			tilesPerRow = tileImage.getWidth() / 24;
		} catch( Exception e ) {
		}
	}
	
	// ===========================================================
	
	/**
	 *  Resets the camera view.
	 */
	public final void resetView() {
		this.setViewport( 0, 0, 1, 1 );
	}
	
	/**
	 *  Adjusts the camera position for the specified focus coordinates.
	 */
	public final void followCamera( int x, int y ) {
		
		// adjust the position of the camera
		cameraX = ( ( cameraX ) * 7 + x ) / 8;
		// Eases one eighth of the way per call: a camera at 0 with target 80 moves to 10. A target
		// more than half a view away is then snapped to 2 pixels inside that edge.
		cameraY = ( ( cameraY ) * 7 + y ) / 8;

		if( x > cameraX + viewWidth / 2 ) cameraX = x - viewWidth / 2 + 2;
		if( x < cameraX - viewWidth / 2 ) cameraX = x + viewWidth / 2 - 2;

		if( y > cameraY + viewHeight / 2 ) cameraY = y - viewHeight / 2 + 2;
		if( y < cameraY - viewHeight / 2 ) cameraY = y + viewHeight / 2 - 2;

		viewportClampX = -1;
		viewportClampY = -1;
		
		// normalize the new position of the camera

		if( cameraX < viewWidth / 2 ) {
			cameraX = viewWidth / 2;
			// clamp left
			viewportClampX = 2;
		}
		
		if( cameraY < viewHeight / 2 ) {
			cameraY = viewHeight / 2;
			// clamp up
			viewportClampY = 0;
		}

		// The right and bottom clamps run last, so a map smaller than the view is pinned to them.
		// With viewWidth 240 and pixelWidth 200, cameraX becomes 80 and the edge code 3.
		if( cameraX > pixelWidth - viewWidth / 2 ) {
			cameraX = pixelWidth - viewWidth / 2;
			// clamp right
			viewportClampX = 3;
		}

		if( cameraY > pixelHeight - viewHeight / 2 ) {
			cameraY = pixelHeight - viewHeight / 2;
			// clamp down
			viewportClampY = 1;
		}
	}
	
	/**
	 * Returns the edge at which the viewport is clamped (if any)
	 * 
	 * @param mightClamp
	 * @return the edge value
	 */
	public static int getClampEdge( int mightClamp ) {
		// Horizontal and vertical codes never overlap, so at most one test can match a value other
		// than -1.
		if( mightClamp == viewportClampX ) return viewportClampX;
		if( mightClamp == viewportClampY ) return viewportClampY;
		return -1;
	}
	
	/**
	 *  Returns the horizontal viewport translation.
	 *  
	 * @return x world position for the top-left of the screen
	 */
	public final int getOffsetX() {
		// The negative of the world x at the screen's left edge: cameraX 200 with viewWidth 240
		// gives -80.
		return viewWidth / 2 - cameraX;
	}

	/**
	 *  Returns the vertical viewport translation.
	 *  
	 * @return y world position for the top-left of the screen
	 */
	public final int getOffsetY() {
		return viewHeight / 2 - cameraY;
	}
	
	// ===========================================================

	/**
	 * Renders the LevelMap using the provided Graphics object.
	 * @param g Graphics object to be used.
	 */
	public final void renderAt( Graphics g, int x, int y ) {
	  // Exceptions from drawing are swallowed.
	  try {
	        // render the tile map
	        draw( g, x, y );
	    } catch(Exception e) {}
	}
	
	public final void render( Graphics g ) {
	  // Negating the offsets passes the world position of the view's top-left corner.
	  renderAt( g, -getOffsetX(), -getOffsetY() );
	}

	/**
	 *  Releases the level data and the entities.
	 */
	public final void release() {
		
	  // Tile data is cleared too, so grid building and cell lookups need a new tileset and map
	  // before use.
	  currentLevel = -1;
	  mapName = null;
	  tileImage = null;
	  tileNext = null;
	  tileFlags = null;
	  tileAnim = null;
	  occupancyGrid = null;
	  distanceGrid = null;
	  cellKindGrid = null;
	  sectionEntries = null;
	  sections = null;
	  // de-referencing and allowing a gc sweep (releasing allocated sprites)
	  if (null != entitySprites) {
  	  for(int i=0;i<entitySprites.length;i++) {
  	    Sprite.queueUnload( entitySprites[i].type );
  	    entitySprites[i] = null;
  	  }
	  }
	  // The unload requests queued above are processed before collecting, so sprite resources can
	  // be reclaimed.
	  Sprite.processQueue();
	  System.gc();
	}
}
