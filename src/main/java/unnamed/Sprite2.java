package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class represents a sprite, which has an associated sprite image and
 * handles animation and drawing of the sprite
 */
public final class Sprite2
    {
    /**
     * Image slots are indexed by the image number stored in each frame table entry. images,
     * imageUsed, imageRefCounts and imageFlags are always sized together by allocateImages.
     */
    private static Image[] images;
    private static byte[] imageFlags;
    private static boolean[] imageUsed;
    private static int[] imageRefCounts;
    private short[][] frames; // animation frames (sequences)

    /**
     * Null while no sequence plays, and sequencePos is 0 then too. Otherwise it is the same array
     * as one of frames, not a copy.
     */
    private short[] currentSequence; // current sequence, same as frames[seq] above
    public int frameEvent=-1;

    private int sequencePos; // position within sequence

    private int frameTimer; // frame timer, number of ticks which frame will last
    private int loopCount; // number of times sequence has looped

    private int frameIndex; // current single frame

    private int orientation;
    protected int forcedOrientation=-1;
    public int x, y;
    public int velocityX, velocityY;

    private int originX=0, originY=0;

    private int maxSpeedX = 200;
    private int maxSpeedY = 5;

    private int lifetime = -1;
    private int elapsed = 0;
    public boolean visible = true;

    public byte tick;
    private short boundsX, boundsY;

    public int speedFactor = 1;

    protected boolean active = false;

    public int spriteId;
    public int flags;

    private byte[][] frameData;

    private int imageOffset;

    public int sequenceId=-1;

    /** Frame records shown since the current sequence (re)started, counted from 0. */
    public int frame=-1;

    private int instanceCount=0;

    /**
     * All bits set means every block of a frame is drawn.
     */
    private long defaultMask=-1;
    private long[][] frameMasks;
    public int maskIndex=-1;

    private boolean reverseMask=true;

    /**
     * Shared by every sprite. Each entry is 5 bytes: source X, source Y, width, height, image
     * number.
     */
    private static byte[] frameTable;
    
    //stuff added for collision
    private int boundsWidth=-1;
    private int boundsHeight=-1;
    private int minX=-1;
    private int maxX=-1;
    private int minY=-1;
    private int maxY=-1;
    
    private int collisionMode=-1;//0=ignore ids, 1=group ids
    private int[] ignoredIds;
    private int[][] groupIds;
    private int[][] groupOffsetX;
    private int[][] groupOffsetY;
    private int[] groupIndex;
    private int groupCount;
    
    private int idBase;
    
    /*
     * Frame table (readFrameTable):
     * 
     * WORD: number of frame table entries
     * WORD: number of groups
     * each group:
     * ===========
     * WORD: number of entries in group
     * BYTE: image number, used to find image of spritesheet for drawing the block
     * each entry: BYTE source X, BYTE source Y, BYTE width, BYTE height
     * 
     * Frame data (readFrameData):
     * 
     * WORD: unused
     * WORD: unused
     * LONG: details: bit 0 set means frames have masks, bit 1 set means masks are 64 bit long, otherwise 32 bit
     * 		  bit 2 set means mask bit order is reversed
     * WORD: number of frames
     * 
     * For each frame:
     * 
     * WORD: number of blocks in frame
     * 5 BYTES: frame header (direction type, left, top, right, bottom)
     * 
     * if masks are present:
     * --------------------
     * WORD: number of masks to follow, each mask a LONG (64 bit) or an INT (32 bit)
     * 
     * each block:
     * ===========
     * BYTE: block X offset
     * BYTE: block Y offset
     * WORD: index into the frame table
     * 
     * Sequence header:
     * 
     * WORD: no of animation sequences
     * 
     * FOR EACH SEQUENCE:
     * WORD: number of frames
     * BYTE: animation type: 0 = linear set speed, 1 = linear adjust speed, 2 = absolute path, 3 = relative path,
     *       4 = frame numbers only; bit 4 set means each frame carries a frame number
     * BYTE: loop count
     * BYTE: end flags: bit 1 = hide, bit 2 = deactivate
     * followed by the frame values as WORDs
     */
    
    public static void readFrameTable(DataInputStream dis) throws IOException
    	{
    	// read frame data, saving physical images used for drawing
    	int fc=dis.readShort();
    	// Five bytes per entry, so entry 3 starts at byte 15.
    	frameTable=new byte[fc*5];
    	int fp=0;
        int numframes=dis.readShort();
        int i=numframes;
        while (i>0)
        	{
        	// read number of blocks
        	int bl=dis.readShort();
            // store image reference for each block
            int img=dis.readByte();
        	// imageUsed must already be sized by allocateImages. The image byte is read unsigned,
        	// so it can be 0 to 255.
        	int j=bl;
        	while (j>0)
        		{
        		// The four stored bytes come straight from the stream. The fifth is the group's
        		// image number, repeated for every entry of the group.
        		dis.readFully(frameTable,fp,4);
        		fp+=4;
        		frameTable[fp++]=(byte)img;
        		
        		// mark this image as used
        		imageUsed[img&0xff]=true;
        		--j;
        		}
        	--i;
        	}
    	}
    
    /**
     * Must run before readFrameTable and refreshImages. It drops every loaded image and all
     * reference counts.
     */
    public static void allocateImages(int no)
    	{
    	images=new Image[no]; // allocate array to hold images
        imageUsed=new boolean[no]; // allocate array to track if images are used
        imageRefCounts=new int[no];
        imageFlags=new byte[no];
    	}

    public Sprite2()
    	{
    	super();
    	}

    /**
     * creates a sprite sharing the frame and sequence data of an existing sprite
     * @param sprite
     */
    public Sprite2(Sprite2 sprite)
    	{
    	copyFrom(sprite);
    	}

    /**
     * Read attributes of this sprite instance from the input stream,
     * sharing the definition of the referenced sprite
     * @param dis
     */
    public final void readAttributes(DataInputStream dis) throws IOException
        {
        // get sprite ref
        spriteId=dis.readByte()&0xff;
        // The definition must already be stored in sprites at this index. The id byte is unsigned,
        // 0 to 255.
        copyFrom(sprites[spriteId]);
        
        // don't read any more sprite data as we're now using the prev allocated data from the existing sprite
        // just read the changed attributes of this instance
        imageOffset=0;
        // Each attribute is a one-byte code followed by its value. A count of zero or less reads
        // nothing, and codes outside 0 to 13 read no value.
        int i=dis.readShort();
        while (--i>=0)
            {
            byte code=dis.readByte();
            switch (code)
                {
                case 0:
                    lifetime=dis.readShort();
                    break;
                case 1:
                	// get initial bounds
                    boundsX=dis.readShort();
                    break;
                case 2:
                	// get initial bounds
                    boundsY=dis.readShort();
                    break;
                case 3:
                    // Origins, maximum speeds and the image offset are signed bytes (-128 to 127).
                    // speedFactor is read unsigned.
                    originX=dis.readByte();
                    break;
                case 4:
                    originY=dis.readByte();
                    break;
                case 5:
                    visible=dis.readBoolean();
                    break;
                case 6:
                    x=dis.readShort();
                    break;
                case 7:
                    y=dis.readShort();
                    break;
                case 8:
                    maxSpeedX=dis.readByte();
                    break;
                case 9:
                    speedFactor=dis.readByte()&0xff;
                    break;
                case 10:
                    maxSpeedY=dis.readByte();
                    break;
                case 11:
                	// image offset for multiple physical images
                    imageOffset=dis.readByte();
                    break;
                case 12:
                    flags=dis.readInt();
                    break;
                case 13:
                	// sequence required
                    sequenceId=dis.readByte();
                    break;
                }
            }
        }

    public final void readFrameData(DataInputStream dis) throws IOException
        {
        // skip the two unused header words
        dis.readShort();
        dis.readShort();
        
        // store frame data
        long l=dis.readLong();
        // Only bits 0 to 2 of the details word are used.
        boolean usesMasks=(l&1)!=0;
        boolean is64bitMasks=(l&2)!=0;
        reverseMask=(l&4)!=0;
        int fr=dis.readShort();
        frameData=new byte[fr][];
        
        // read frame data, saving physical images used for drawing
        for (int f=0; f<fr; f++)
            {
            // 5 header bytes plus 4 bytes per block, so a frame of 3 blocks takes 17 bytes.
            byte[] frame=new byte[5+(dis.readShort()<<2)];
            
            if (usesMasks)
            	{
            	// With masks present, the mask list sits between the header and the blocks, so the
            	// header is read on its own first.
            	dis.readFully(frame,0,5);
            	
                // get frame masks
                int masks=dis.readShort();
                if (masks>0)
                	{
                	// Allocated only once a frame actually has masks. Frames without masks keep a
                	// null entry.
                	if (frameMasks==null)
                		frameMasks=new long[fr][];
                	frameMasks[f]=new long[masks];
                	for (int m=0; m<masks; m++)
                		{
                		// A 32-bit mask goes through readInt and is sign-extended, so a mask with
                		// bit 31 set also has bits 32 to 63 set.
                		if (is64bitMasks)
                			frameMasks[f][m]=dis.readLong();
                			else
                			frameMasks[f][m]=dis.readInt();
                		}
                	}
                // get parts
                if (frame.length-5>0)
	            	dis.readFully(frame,5,frame.length-5);
            	}
            	else
            	dis.readFully(frame);
            
            
            frameData[f]=frame;
            }
        
        // read animation sequences
        short[][] frames=new short[dis.readShort()][];

        // store in sprite object
        this.frames=frames;
        for (int ff=0; ff<frames.length; ff++)
            {
            int fc=dis.readShort();
            byte fl=dis.readByte();
            // Layout: [0] loop count, [1] animation type, [2] end flags, [3] starts at
            // Short.MAX_VALUE, frame values from index 6. Each frame takes 2 words for type 4 and
            // 4 words otherwise. Type 0 with 3 frames gives 6+12=18 shorts.
            short[] framex=new short[6+(fl==4?2:4)*fc];
            
            // The type byte comes first in the stream but is stored in slot 1.
            framex[1]=(short)fl;
            framex[0]=(short)dis.readByte();
            framex[2]=(short)dis.readByte();

            // read frame data
            for (int i=6; i<framex.length; i++)
                framex[i]=dis.readShort();

            // slot 3 starts at the largest value
            framex[3]=Short.MAX_VALUE;

            // store data
            frames[ff]=framex;
            }
        }

    public final void activate()
        {
        active=true;
        elapsed=0;
        }

    public final void release()
        {
        active=false;
        }

    /**
     * Edges are inclusive, so boxes that only touch still intersect. The offsets follow the
     * orientation last set by paint.
     */
    public final boolean intersects(Sprite2 sprite)
    	{
    	if (x+getOffsetRight()<sprite.x+sprite.getOffsetLeft() ||
    		x+getOffsetLeft()>sprite.x+sprite.getOffsetRight() ||
    		y+getOffsetBottom()<sprite.y+sprite.getOffsetTop() ||
    		y+getOffsetTop()>sprite.y+sprite.getOffsetBottom())
    		return false;
    		else
    		return true;
    	}
    
    public final boolean containsPoint(int px,int py)
    	{
    	if (x+getOffsetRight()>=px &&
        		x+getOffsetLeft()<=px &&
        		y+getOffsetBottom()>=py &&
        		y+getOffsetTop()<=py)
        		return true;
        		else
        		return false;
    	}

    /**
     * Only this sprite's position point is tested against the other sprite's box, not this
     * sprite's extent.
     */
    public final boolean isInside(Sprite2 sprite)
    	{
    	if (x>=sprite.x+sprite.getOffsetLeft() &&
    		x<=sprite.x+sprite.getOffsetRight() &&
    		y>=sprite.y+sprite.getOffsetTop() &&
    		y<=sprite.y+sprite.getOffsetBottom())
    		return true;
    		else
    		return false;
    	}

    
    public final int getBoundsWidth()
    	{
    	// A value of 0 or less triggers a rescan, so a frame measuring 0 is rescanned on every
    	// call. update resets both values to -1 each tick.
    	if (boundsWidth<=0) computeBounds();
    	return boundsWidth;
    	}

    public final int getBoundsHeight()
    	{
    	if (boundsHeight<=0) computeBounds();
    	return boundsHeight;
    	}

    private void computeBounds()
    	{
    	// get current frame data
    	try
	    	{
	        byte frame[]=frameData[frameIndex];
	    	
	        // scan each frame image block
	        minX=Integer.MAX_VALUE;
	        maxX=Integer.MIN_VALUE;
	        minY=Integer.MAX_VALUE;
	        maxY=Integer.MIN_VALUE;
	        
	        // Blocks start after the 5-byte frame header.
	        int p=5;
	        while (p<frame.length)
	            {
	            // offset of the block within the frame
	            int px=(frame[p++]);
	            int py=(frame[p++]);
	            // The table index is built from two bytes, high byte first.
	            short tid=(short)(frame[p++]&0xff);
	            
	            tid=(short)(tid<<8|(frame[p++]&0xff));
	            // Width and height sit at bytes 2 and 3 of the entry, so index 4 reads bytes 22
	            // and 23.
	            int tp=tid*5;
	            tp+=2;
	            byte dx=frameTable[tp++];
	            byte dy=frameTable[tp];
	            
	            if (px<minX) minX=px;
	            if (px+dx>maxX) maxX=px+dx;
	            if (py<minY) minY=py;
	            if (py+dy>maxY) maxY=py+dy;
	            }
	        
	        // new bounds
	        boundsWidth=maxX-minX;
	        boundsHeight=maxY-minY;
	    	}
    	catch (Exception e)
    		{
    		// Any failure, such as missing frame data or an index outside the table, leaves both
    		// values at 0.
    		boundsWidth=0;
    		boundsHeight=0;
    		}
    	}

    
    public final void setCollisionMode(int collideMode)
    	{
    	this.collisionMode=collideMode;
    	}

    public final void setIgnoredIds(int[] ignoredIds)
    	{
    	this.ignoredIds=ignoredIds;
    	}

    /**
     * Always creates four group slots. paint in collision mode 1 walks all four, so each slot
     * needs setGroup and an index before painting.
     */
    public final void initGroups(int group)
    	{
    	this.groupIds=new int[4][];
    	this.groupOffsetX=new int[4][];
    	this.groupOffsetY=new int[4][];
    	this.groupIndex=new int[4];
    	this.groupCount=4;
    	}
    public final void setGroup(int group,int[] ids,int[] offsetX, int[] offsetY)
    	{
    	this.groupIds[group]=ids;
    	this.groupOffsetX[group]=offsetX;
    	this.groupOffsetY[group]=offsetY;
    	}
    public final void setGroupIndex(int group, int i)
    	{
    	this.groupIndex[group]=i;
    	}
    public final void setGroupRange(int group, int min, int max, int[] offsetX, int[] offsetY)
    	{
    	// Ids are consecutive, so min 3 and max 6 gives {3,4,5,6}. The offsets are picked by the
    	// group index, not by the id.
    	int[] ids=new int[max-min+1];
    	for (int ii=min; ii<=max; ii++)
    		ids[ii-min]=ii;
    	setGroup(group,ids,offsetX,offsetY);
    	}
    
    public final void resetIdBase(int x)
    	{
    	// In collision mode 1, paint subtracts this base from block table indices before matching
    	// them against group ids.
    	this.idBase=x;
    	}
    
    
    /**
     * Always returns false. Nothing is drawn while the sprite is inactive or invisible.
     */
    public final boolean paint(Graphics graphics, int x2, int y2)
        {
        if (!active) return false;
        if (this.visible)
	        {
	        // The passed coordinates are an offset added to the sprite position.
	        x2+=x;
	        y2+=y;
	        
	        // Stored so that the collision offsets use the same orientation as the drawing.
	        orientation=computeOrientation();
	        
	        // define transform for drawing of frames
	        int rot=0;
	
	        // get current sequence frame data
	        byte frame[]=frameData[frameIndex];
	        byte dir=frame[0];
	        
	        // Only orientations 1 to 3 can change the transform, and only for direction types 2, 3
	        // and 4.
	        switch (orientation)
	        	{
	        	case 1:
	        		if (dir==4) rot=6; // Sprite.TRANS_ROT270
	        		break;
	        	
	        	case 2:
	        		// As a drawRegion transform, 1 is Sprite.TRANS_MIRROR_ROT180.
	        		if (dir==3) rot=1;
	        		else if (dir==4) rot=3; // Sprite.TRANS_ROT180
	        		break;

	        	case 3:
	        		// As a drawRegion transform, 2 is Sprite.TRANS_MIRROR.
	        		if (dir==2) rot=2;
	        		else if (dir==4) rot=5; // Sprite.TRANS_ROT90
	        		break;

	        	}
	        
	        long mask=0;
	        // maskIndex 0 or above needs sprite data with masks and an index within that frame's
	        // mask list.
	        if (maskIndex>=0 && frameMasks[frameIndex]!=null)
	        	mask=frameMasks[frameIndex][maskIndex];
	        	else
	        	mask=defaultMask;

	        long currentBit;
	        // Reversed order maps the first block to the highest bit. With 3 blocks the frame is
	        // 17 bytes long, so the first bit is 1<<2 and the last is bit 0.
	        if (reverseMask)
	        	currentBit=(1L<<((frame.length-5)>>2)-1);
	        	else
	        	currentBit=1L;
	        
	        // draw each frame image block
	        int p=5;
	        while (p<frame.length)
	            {
		        // skip blocks masked out
	        	if (mask!=-1 && p<251)
	        		{
	        		// A skipped block still moves the bit, keeping bits aligned with blocks.
	        		if ((mask&currentBit)==0)
	        			{
	        	        p+=4;
		                if (reverseMask)
		                	currentBit>>=1;
		                	else
		                	currentBit<<=1;
	        			continue;
	        			}
	        		}
	        	
	        	// on to next bit
	            if (reverseMask)
	            	currentBit>>=1;
	            	else
	            	currentBit<<=1;

	            // Block offsets are signed bytes relative to the sprite position.
	            int dx=frame[p++];
	            int dy=frame[p++];
	            short tid=(short)(frame[p++]&0xff);
	            tid=(short)(tid<<8|(frame[p++]&0xff));
	            
	            // work out if we are skipping part of frame because of tile logic
	            if (collisionMode==0)
		            {
		            // checking ALL ids. If id is contained in required id list then we ignore it. 
	            	boolean ignore=false;
		            // ignoredIds must be set before painting in mode 0. Blocks whose table index
		            // is listed are not drawn.
		            for (int i=0; i<ignoredIds.length; i++)
		            	if (tid==ignoredIds[i])
		            		{
		            		ignore=true; break;
		            		}
		            if (ignore)
			            continue;
		            }
	            
	            int groupOffsetX=0, groupOffsetY=0;
	            if (collisionMode==1)
	            	{
	            	// Group ids are table indices less idBase.
	            	int groupId=tid-idBase;
	        		// checking only id groups, let's find it
	        		for (int i=0; i<groupCount; i++)
	        			{
	        			// If an id appears in more than one group, the last matching group wins.
	        			int[] ids=groupIds[i];
	        			int gI=groupIndex[i];
	        			for (int j=0; j<ids.length; j++)
	        				{
	        				if (groupId==ids[j]) 
	        					{
	        					// The offset is taken at the group's current index, set by
	        					// setGroupIndex. An X offset of Integer.MAX_VALUE hides the block.
	        					groupOffsetX=this.groupOffsetX[i][gI];
	        					groupOffsetY=this.groupOffsetY[i][gI];
	        					}
	        				}
	        			}
	        		}

	            int rotx=dx;
	            int roty=dy;
	            
	            // Source X and Y are read unsigned, while width and height are signed.
	            int tp=tid*5;
	            int px=(frameTable[tp++]&0xff);
	            int py=(frameTable[tp++]&0xff);
	            int dx2=frameTable[tp++];
	            int dy2=frameTable[tp++];
	            
	            // get physical image that this block is drawn from
	            int imageIndex=frameTable[tp]&0xff;
	            
	            // skip image drawing if "ignore" ID in grouped blocks
	            if (groupOffsetX==Integer.MAX_VALUE)
	            	continue;
	            // Group offsets move the source rectangle within the sheet. Slot 5 with
	            // imageOffset 2 and three physical images draws slot 7. With two images it draws
	            // slot 5.
	            px+=groupOffsetX;
	            py+=groupOffsetY;

	            // work out as we might have several physical images, we might be drawing a flash image
		        short imageFlag=(short)imageFlags[imageIndex];

		        // use the image offset only if the image has that many physical images
		        int offset=imageOffset<(imageFlag&0x7f)?imageOffset:0;
		    	
	            // get image
	            Image image=images[imageIndex+offset];
	        
		        // Mirroring of block positions applies to direction types 2, 4 and 8 (type 3 below).
		        if (dir==2 || dir==4 || dir==8)
		        	{
			        switch (orientation)
			            {
			            case 2:
		                    // mirror around y axis
			            	roty=-dy-dy2;
			                break;
			            
			            case 3:
		                    // mirror around x axis
			            	rotx=-dx-dx2;
		                    break;
			            }
		        	}
		        // A vertically flipped type 3 frame flips its block rows too.
		        if (dir==3 && orientation==2)
		        	roty=-dy-dy2;
	        
		        rotx+=x2;
		        roty+=y2;

		        // skip drawing if image is null
		        if (image==null) return false;

		        // A failing block draw is swallowed, so the remaining blocks still draw.
		        try
			        {
		            graphics.drawRegion(image, px, py, dx2, dy2, rot, rotx, roty,
		                    Graphics.TOP|Graphics.LEFT);
			        }
		        catch (Exception e)
		        	{
		        	}
	            }
	        }
        return false;
        }

 	/**
 	 * Reads the direction type from the frame header. Only a forced orientation is written to the
 	 * field here; otherwise the caller stores the result.
 	 */
 	private int computeOrientation()
 		{
 		int newo=orientation;
        if (forcedOrientation>=0) newo=orientation=forcedOrientation;
         else
         	{
	         switch (frameData[frameIndex][0])
	            {
	            case 1:
	                break;
	            case 2:
	            	// Horizontal type: moving right gives 1, moving left gives 3. At rest it keeps
	            	// 1 or 3, and any other value becomes 3.
	            	if (velocityX!=0)
	            		newo=velocityX>=0 ? 1 : 3;
	            		else if (newo!=1 && newo!=3)
	            		newo=3;
	                break;
	            case 3:
	            	// Vertical type: moving down gives 2, moving up gives 0. At rest it keeps 2 or
	            	// 0, and any other value becomes 0.
	            	if (this.velocityY!=0)
	            		newo=velocityY>=0 ? 2 : 0;
	            		else if (newo!=2 && newo!=0)
	            		newo=0;
	                break;
	            case 4:
	            	// 4 = tb, lr, diag
	            	if (Math.abs(velocityY)<Math.abs(velocityX))
	            		{
	            		if (velocityX!=0)
	            			newo=velocityX>=0 ? 1 : 3;
	                    // else no horizontal velocity so leave frame all as is
	            		}
	            		else
	            		{
	            		if (velocityY!=0)
	            			newo=velocityY>=0 ? 2 : 0;
	                    // else no vertical velocity so leave frame all as is
	            		}
	            }
         	}
 		return newo;
 		}
 	
     public final void update()
        {
    	// invalidate values
        boundsWidth=-1;
        boundsHeight=-1;
    	
    	if (!active) return;
        
        // update sprite sequence
        Sprite2 sprite=this;
        short[] sequence=sprite.currentSequence;
        int mergeSeq=sprite.sequenceId;

        // sequencePos 0 means nothing is playing, because setSequence starts it at 6.
        if (sequence!=null && sprite.sequencePos>0)
            {
            // handle frames as their timer runs out, frames of zero length are handled at once
            while (--sprite.frameTimer==-1)
	            {
                // The event carries the sequence id once the position reaches the last four slots.
                // For an 18-slot sequence that is position 14 or later.
                sprite.frameEvent = sprite.sequencePos<sequence.length-4?-1:mergeSeq;

                // not end of animation, advance to next frame
                if (sprite.sequencePos!=sequence.length)
                    {
                    sprite.frameTimer=sequence[sprite.sequencePos++];
                    sprite.frame++;

                    // set velocity for needed frame changes with direction
                    int vx=0;
                    int vy=0;
                    // Every type except 4 carries an X and Y velocity after the duration.
                    if (sequence[1]!=4)
                        {
                        vx=sequence[sprite.sequencePos++];
                        vy=sequence[sprite.sequencePos++];
                        }

                    // movement type 0 = set velocity
                    // movement type 1 = add to velocity
                    // movement type 2 = path with absolute waypoints
                    // movement type 3 = path with relative moves

                    // set frame # if available
                    if ((sequence[1]&0x10)>0 || sequence[1]==4)
                        sprite.frameIndex=sequence[sprite.sequencePos++];

                    // Horizontal-type frames facing 3 negate the X velocity, so the record's speed
                    // follows the facing.
                    if (sprite.frameData[sprite.frameIndex][0]==2 && sprite.computeOrientation()==3)
                        vx=-vx;

                    // set direction if available
                    switch (sequence[1]&0x0f)
                        {
                        case 0:
                            // set new velocity
                            sprite.velocityX=vx;
                            sprite.velocityY=vy;
                            break;
                        case 1:
                            // adjust velocity
                            sprite.velocityX+=vx;
                            sprite.velocityY+=vy;
                            break;

                        case 3:
                        case 2:
                            if (sequence[1]==2)
                                {
                                // sequence starts at specific position
                                sprite.x=sequence[sprite.sequencePos++];
                                sprite.y=sequence[sprite.sequencePos++];
                                }

                            // if we reach end of sequence we stop path
                            int p=sprite.sequencePos+3;

                            // check to see if there's a direction change
                            if ((sequence[1]&0x10)>0) p++;

                            // A loop count of 0 repeats the path forever.
                            if (p==sequence.length)
                                {
                                // increase loop count, if loop count reached then we stop animating sprite
                                if (++sprite.loopCount>=sequence[0] && sequence[0]>0)
                                    {
                                    // stop path animation (no more frames)
                                    sprite.velocityX=0;
                                    sprite.velocityY=0;
                                    p=-1;
                                    }
                                    else
                                    {
                                    // restart path animation
                                    p=6;
                                    }
                                }

                            // set new waypoint if any, otherwise skip this pass
                            if (p>=0)
                                {
                                // set move amount (dx, dy)
                                int xVel=sequence[sprite.sequencePos++];
                                int yVel=sequence[sprite.sequencePos++];

                                // handle new moves as destination waypoints in a path
                                if (sequence[1]==2)
                                    {
                                    // it's absolute so convert to relative path offset
                                    xVel=sequence[p+1]-xVel;
                                    yVel=sequence[p+2]-yVel;
                                    }

                                // set x and y velocity based on xinc and y inc and velocity/time
                                sprite.velocityX=xVel;
                                // X is limited to plus or minus maxSpeedX. Y is limited to 0 to
                                // maxSpeedY, so with maxSpeedY 5 a Y of -3 becomes 0.
                                if (sprite.velocityX>sprite.maxSpeedX)
                                	sprite.velocityX=sprite.maxSpeedX;
                                	else
                                	if (sprite.velocityX<-sprite.maxSpeedX)
                                		sprite.velocityX=-sprite.maxSpeedX;
                                sprite.velocityY=yVel;
                                if (sprite.velocityY>sprite.maxSpeedY)
                                	sprite.velocityY=sprite.maxSpeedY;
                                	else
                                	if (sprite.velocityY<0)
                                		sprite.velocityY=0;

                                // This writes into the sequence array, which copyFrom shares
                                // between all instances of one definition. Every instance sees the
                                // change.
                                if (sprite.velocityX!=0)
                                    // rewrite time in sequence based on distance
                                    sequence[p]=(short)(sequence[sprite.sequencePos]+(xVel/sprite.velocityX));
                                    else
                                    // with no move either way, no time is added
                                    sequence[p]=(short)(sequence[sprite.sequencePos]+(sprite.velocityY!=0 ? yVel/sprite.velocityY : 0));
                                }
                            break;
                        }
                    // Loops back to the timer test, so zero-length records chain within the same
                    // update.
                    continue;
                    }

                // increase loop count, if loop count reached then we stop animating sprite
                if (++sprite.loopCount>=sequence[0] && sequence[0]>0)
                    {
                    // turn off animation
                    sprite.sequencePos=0;
                    sprite.currentSequence=null;
                    sprite.sequenceId=-1;

                    // end flags
                    byte nextSeq=(byte)sequence[2];
                    if ((nextSeq&2)>0) sprite.visible=false;
                    if ((nextSeq&4)>0) sprite.active=false;
                    break;
                    }

                // restart animation
                sprite.sequencePos=6;
                sprite.frame=-1;

                // base next frame update on display of last frame for linear sequences
                if (sequence[1]!=2 && sequence[1]!=3)
                    sprite.frameTimer=0;
	            }
            }
		// A byte, so it wraps from 127 to -128.
		tick++;
    	
        // Applied after sequence processing, so a velocity set in this update moves the sprite at
        // once.
        x+=velocityX;
        y+=velocityY;

        // sprite time to live update
        elapsed++;
        // A lifetime of 0 or less never expires. A lifetime of 10 hides the sprite on the 11th
        // update after activate.
        if (lifetime>0)
            if (elapsed>lifetime)
            	{
            	visible=false;
                active = false;
            	}
        }

    /* Set the current animation sequence for the sprite
     */

    public final void setSequence(int chg)
        {
        // Out-of-range sequence numbers are ignored without changing anything.
        if (chg>=0 && chg<frames.length)
        	{
            currentSequence=frames[chg];
            sequencePos=6;
            frame=-1;
            loopCount=0;
            // A timer of 0 loads the first record on the next update.
            frameTimer=0;
            this.sequenceId=chg;
            tick=0;
        	}
        }
    
    public final int getFrameCount(int seq)
    	{
    	short[] activeSequence=frames[seq];
    	// Counts frame-number records and gives 0 when the sequence carries none. Type 4 with 16
    	// slots gives 1+(16-6-1)/2=5. Bit 4 set with 18 slots gives 1+(18-6-3)/4=3.
    	return (activeSequence[1]&0x10)>0 || activeSequence[1]==4?(1+( activeSequence.length-6-(activeSequence[1]!=4?3:1))/(activeSequence[1]!=4?4:2)):0;
    	}
    
    private int getOffsetLeft()
    	{
    	// Orientation 3 mirrors horizontally: left -4 and right 12 become -12 and 4.
    	if ((this.forcedOrientation!=-1?this.forcedOrientation:this.orientation)==3) return -frameData[frameIndex][3];
    	return frameData[frameIndex][1];
    	}
    private int getOffsetTop()
    	{
    	return frameData[frameIndex][2];
    	}
    private int getOffsetRight()
    	{
    	if ((this.forcedOrientation!=-1?this.forcedOrientation:this.orientation)==3) return -frameData[frameIndex][1];
    	return frameData[frameIndex][3];
    	}
    private int getOffsetBottom()
    	{
    	// Header bottom 16 gives 15.
    	return -1+frameData[frameIndex][4];
    	}
    public static Sprite2[] sprites;
    private static int[] spriteRefCounts;
    /**
     * Reference counts are reset along with the definitions.
     */
    public static void allocateSprites(int no)
    	{
    	sprites=new Sprite2[no];
    	spriteRefCounts=new int[no];
    	}
    
    /**
     * frameData, frameMasks and frames are shared, not copied, so changes to them reach every
     * instance.
     */
    private void copyFrom(Sprite2 source)
	    {
	    spriteId=source.spriteId;
	    // Checks the spriteId just assigned. When it is out of range, IllegalArgumentException is
	    // thrown and nothing else is copied.
	    if (spriteId>=0 && spriteId<sprites.length)
	    	{
	    	// share frame data of the source sprite
	        frameData=source.frameData;
	        reverseMask=source.reverseMask;
	        maskIndex=source.maskIndex;
	        
	        imageOffset=source.imageOffset;
	
	        frameMasks=source.frameMasks;
	        
	        // copy in details that can be overwritten by the instance
	        visible=source.visible;
	        x=source.x;
	        y=source.y;
	        velocityX=source.velocityX;
	        velocityY=source.velocityY;
	        boundsX=source.boundsX;
	        boundsY=source.boundsY;
	        
	        originX=source.originX;
	        originY=source.originY;
	        maxSpeedX=source.maxSpeedX;
	        maxSpeedY=source.maxSpeedY;
	        speedFactor=source.speedFactor;
	        lifetime=source.lifetime;
	        	
	        // Counts copies on the definition at sprites[spriteId]. The third copy records 3.
	        instanceCount=++sprites[spriteId].instanceCount;
	        	
	        frames=source.frames;
	    	}
	    	else
	   		throw new IllegalArgumentException();
	    }

    public static void acquire(int index)
    	{
    	// The count only goes from 0 to 1, so repeated acquires do not stack and one release
    	// frees. Images load only in refreshImages.
    	if (spriteRefCounts[index]==0)
	    	{
	    	spriteRefCounts[index]++;
	    	sprites[index].adjustImageRefs(1);
	    	}
    	}
    
    public static void acquireAndCollect(int index)
        {
    	acquire(index);
    	refreshImages();
    	System.gc();
        }

    public static void release(int index)
    	{
    	// Extra releases are ignored once the count is 0.
    	if (spriteRefCounts[index]>0)
	    	{
	    	spriteRefCounts[index]--;
	    	sprites[index].adjustImageRefs(-1);
	    	}
    	}
    
    /**
     * Counts per block, so an image used by 5 blocks changes by 5. Release subtracts the same
     * amount.
     */
    private void adjustImageRefs(int change)
    	{
    	for (int f=0; f<frameData.length; f++)
        	{
        	byte[] frame=frameData[f];
            int p=5;
            while (p<frame.length)
                {
                // Skips the block's X and Y offsets.
                p+=2;
                short index=(short)(frame[p++]&0xff);
                index=(short)(index<<8|(frame[p++]&0xff));
                // Byte 4 of the table entry is the image number.
                imageRefCounts[frameTable[index*5+4]&0xff]+=change;
                }
        	}
    	}
    
    /**
     * Re-activates any images needed, checking reference counts 
     */
    public static void refreshImages()
    	{
    	// Frees unreferenced images first, then loads referenced ones. Only slots marked in
    	// imageUsed are touched.
    	int len=imageRefCounts.length;

    	// first release any images no longer referenced
        for (int i=0; i<len; i++)
        	if (imageUsed[i])
            	if (imageRefCounts[i]==0 && images[i]!=null)
            		{
            		images[i]=null;
                	
                	// The physical image count from the flags clears the following slots as well.
                	int count=imageFlags[i]&0x7f;
                	imageFlags[i]=0;
                    for (int j=0; j<count; j++)
                    	images[i+j]=null;
            		}

    	// then load referenced images
    	for (int i=0; i<len; i++)
        	if (imageUsed[i])
                if (imageRefCounts[i]>0 && images[i]==null)
                	{
                	// read in image
        			try
        				{
                		// Slot 7 reads the resource "/s7".
                		DataInputStream dis = new DataInputStream(DisplayHost.openResource("/s" + i));
                    	// A failed load leaves the slot null, and paint stops drawing a frame that
                    	// reaches it.
                    	readImage(dis,images,imageFlags,i,-1,true);
        				dis.close();
        				}
                	catch (Exception e){}
                	}
    	}
    
    /**
     * Format: flag byte, chunk length, chunk bytes. With flag bit 1 set, a frame count follows,
     * then a delta for each extra frame.
     */
    private static void readImage(DataInputStream dis, Image[] images, byte[] imageFlags, int imageIndex, int retrieveChild, boolean acquire) throws IOException
    	{
        short img=0;
        Image child=null;

        // read sprite sheet header
        byte flashOffset=dis.readByte();
        short len=dis.readShort();
        
        // read frame graphics
        boolean singleFrame=(flashOffset&2)==0;
        // A single-frame sheet always takes the one-image branch.
        if (singleFrame) retrieveChild=0;
        
        // An empty chunk returns without touching the slot or its flags.
        if (len==0) {return;}
        
        byte[] chunk=new byte[len];
        
        dis.readFully(chunk);

        int frames=1;
		if (!singleFrame)
            frames=dis.readShort();

        if (retrieveChild<0)
        	{
        	int pack=0;
            
        	int childIndex=imageIndex;
            
            // create chunk copy that we can now add to
            byte[] chunk2=new byte[len];
            
            // create each image in sequence
            for (int i=0; i<frames; i++)
                {
            	// set existence bit
            	img|=1<<(8+i);
                
                // process delta and add to chunk
                System.arraycopy(chunk,0,chunk2,0,chunk.length);
                // Each delta is applied to a fresh copy of the base chunk, not to the previous
                // frame.
                if (i>0)
	                {
                    // handle delta for flash frames
                    pack = dis.readByte()&0xff;
                    // A count byte of 0 means a 16-bit count follows, for example 300 changes.
                    if (pack==0) pack = dis.readShort();
	                
	                // merge image run
	                for (int j=0; j<pack; j++)
	                    chunk2[dis.readShort()]=dis.readByte();
	                }

                // save image
                if (images[childIndex]==null)
                		{
                		// store image!
                		try
                			{
                			images[childIndex]=Image.createImage(chunk2,0,chunk2.length);
                			}
                		catch (Exception e)
                			{
                			}
                		}
                // Frames fill consecutive slots from imageIndex, so the arrays need that many
                // slots.
                childIndex++;
                }
        	}
            else
                {
            	// create image
            	img=256;
            	
                // save image
                if (images[imageIndex]==null)
                		{
                		// store image!
                		try
                			{
                			child=Image.createImage(chunk,0,chunk.length);
                			}
                		catch (Exception e)
                			{
                			}
                		images[imageIndex]=child;
                		}
                }
        
        // store image flags if any
        imageFlags[imageIndex]=(byte)frames;
        imageFlags[imageIndex]|=img;
        
        // set flash image bit
        if ((flashOffset&4)!=0) imageFlags[imageIndex]|=0x80;
    	}
	}
