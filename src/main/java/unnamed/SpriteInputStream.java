/*
 * Reads sprite data as one byte stream spread over the numbered resource files spr_0, spr_1 and so
 * on. The constructor looks up a sprite's start offset in the index resource spr_, whose first int
 * is the byte size of each data file, then opens and seeks the matching file. read moves on to the
 * next file whenever the current one is used up.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SpriteInputStream extends InputStream {

    private int spritePos;
    private int fileIndex;
    private int spritesPerFile;
    private DataInputStream dataStream;

    public SpriteInputStream(int spriteIndex) throws IOException {
    	
    	Class appClass = GameApp.getInstance().getClass();
    	
        DataInputStream indexStream;
        indexStream = new DataInputStream(appClass.getResourceAsStream("spr_"));
        this.spritesPerFile = indexStream.readInt();
        
        if (spriteIndex < 0) {
            this.fileIndex = 0;
            this.spritePos = 0;
        } else {
        	
            int skipped = indexStream.skipBytes(4 * spriteIndex);
            
            if (skipped != 4 * spriteIndex)
                System.out.println("ASSERT: corrupted sprite index file");
        
            // The offset counts bytes across all data files: with spritesPerFile 1000 and offset
            // 2500, reading starts 500 bytes into spr_2.
            int fileOffset = indexStream.readInt();
            fileIndex = fileOffset / this.spritesPerFile;
            spritePos = fileOffset % spritesPerFile;
        }

        String filePath = "spr_" + this.fileIndex;
        
        dataStream = new DataInputStream(appClass.getResourceAsStream(filePath));
        
        int skipped = dataStream.skipBytes(spritePos);
        if (skipped != spritePos) {
            System.out.println("ASSERT: seeking in sprite data file failed");
        }

        indexStream.close();
    }

    public final int read() throws IOException {
        int val = dataStream.read();
        
        // another file?
        spritePos++;
        // The next file is opened right after the last byte of the current one is read, so the
        // following call carries on in the new file.
        if (spritePos == spritesPerFile) {
        	
            String filePath = "spr_" + (++fileIndex);
            
	        Class appClass = GameApp.getInstance().getClass();
            dataStream.close();
            dataStream = new DataInputStream(appClass.getResourceAsStream(filePath));
            
            spritePos = 0;
        }
        
        return val;
    }

    public final void close() throws IOException {
        dataStream.close();
        dataStream = null;
    }
}
