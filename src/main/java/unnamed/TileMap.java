/*
 * Draws a wrapping grid of 24-pixel square tiles from one tile sheet. load reads the map, the tile
 * remapping, the flags and the animation bytes from a stream. setViewport must follow it, because
 * it derives the view size in tiles and the scroll limits from the map size. draw then renders the
 * tiles covering a pixel position, clipping each tile and applying its flip. tileImage and
 * tilesPerRow are static, so all maps share one sheet.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    public int pixelWidth;
    public int pixelHeight;
    protected byte[] mapData;
    protected int mapWidth;
    protected int mapHeight;
    protected byte[] tileFlags;
    protected byte[] tileAnim;
    private int minTileX, minTileY, maxTileX, maxTileY;
    public int[] tileNext;
    public static Image tileImage;

    private Graphics graphics;

    public static int wrap( int v, int n )
    {
        // n must be positive: with n at zero or below, a negative v never leaves the loop.
        // Example: wrap(-5, 4) gives 3 and wrap(10, 4) gives 2.
        for (; v < 0; v += n);
        if (v >= n) {
            v %= n;
        }
        return v;
    }

    public TileMap(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public static int tilesPerRow;
    public int viewWidth, viewHeight;
    private int originX, originY;
    private int offsetX, offsetY;
    private int viewColumns;
    private int viewRows;
    private int savedClipX, savedClipY, savedClipW, savedClipH;

    public final void draw(Graphics g, int x, int y) {
        try {
            savedClipX = g.getClipX();
            savedClipY = g.getClipY();
            savedClipW = g.getClipWidth();
            savedClipH = g.getClipHeight();

            originX = x / 24;
            originY = y / 24;

            if (originX < this.minTileX) {
                originX = this.minTileX;
            }
            if (originY < minTileY) {
                originY = minTileY;
            }
            // Clamps the first drawn tile into the range set by setViewport, so the view does not
            // scroll past the map's last columns or rows.
            if (originX > this.maxTileX) {
                originX = this.maxTileX;
            }
            if (originY > maxTileY) {
                originY = maxTileY;
            }

            int endColumn = originX + viewColumns;
            int endRow = originY + viewRows;
            int i;
            graphics = g;

            offsetX = 0;
            offsetY = 0;

            // Sub-tile remainder: x = 50 gives originX 2 and offX 2, so the drawing shifts 2
            // pixels left.
            int offX = x - (originX * 24);
            int offY = y - (originY * 24);

            graphics.translate(-offX, -offY);

            for (i = originX; i < endColumn; i++) {
                for (int j = originY; j < endRow; j++) {
                    try {
                        // Map bytes are masked to 0 to 255; each tile is guarded on its own, so a
                        // bad index skips only that tile.
                        final int tileIndex = mapData[TileMap.wrap( i, mapWidth ) + (TileMap.wrap( j, mapHeight ) * mapWidth)] & 255;

                        // Top two flag bits select the flip
                        int flag = (tileFlags[tileIndex] & 192);

                        // Position within the rendered view
                        int tempX = (TileMap.wrap( i - originX, viewColumns) * 24);
                        int tempY = (TileMap.wrap( j - originY, viewRows) * 24);

                        int offset = tileIndex - 1;

                        if (tileIndex != 0) { // Tile 0, is not drawn

                            if (tileIndex > 2) { // Tiles above 2 are looked up in tileNext
                                // Tile 1 draws sheet cell 0 and tile 2 draws cell 1; higher tiles
                                // use their tileNext entry plus 2, and load stored that entry as
                                // the file value minus 3.
                                offset = tileNext[tileIndex - 3] + 2;
                            }

                            int transform = 0;

                            // Handle Flipping of tiles
                            if (flag == 128) {
                                // These values are MIDP Sprite transforms: 1 is mirror with a
                                // 180-degree rotation, 2 is mirror, 3 is a 180-degree rotation.
                                transform = 1;
                            } else if (flag == 64) {
                                transform = 2;
                            } else if (flag == 192) {
                                transform = 3;
                            }

                            graphics.setClip(tempX, tempY, 24, 24);
                            // Sheet cell example: offset 7 with tilesPerRow 5 reads from (48, 24).
                            // Anchor 20 is TOP | LEFT.
                            graphics.drawRegion(tileImage, (offset % tilesPerRow) * 24, (offset / tilesPerRow) * 24, 24, 24, transform, tempX, tempY, 20);

                        }
                    } catch (Exception ex) {
                    }
                }
            }

            graphics.translate(offX, offY);
            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);

        } catch (Exception e) {
        }
    }

    public final void load(DataInputStream dis) throws IOException {
        dis.readByte();
        dis.readByte();

        dis.readByte();

        mapWidth = dis.readShort();
        mapHeight = dis.readShort();

        mapData = new byte[mapWidth * mapHeight];
        dis.readFully(mapData);

        // dataOffset sizes tileNext. Each pair stores its short value minus 3 at key - 3, so a key
        // below 3 or above dataOffset + 3 throws out of load. Example: value 10 for key 5 sets
        // tileNext[2] = 7.
        int pairCount = dis.readByte() & 0xFF;
        int dataOffset = dis.readByte() & 0xFF;
        tileNext = new int[dataOffset + 1];
        while (pairCount > 0) {
            int val = dis.readShort() - 3;
            int key = dis.readByte() & 0xFF;
            tileNext[key - 3] = val;
            pairCount--;
        }

        byte defaultFlag = dis.readByte();
        // The flag and animation tables cover tiles 0 to 2 plus every tileNext slot; tiles 0 to 2
        // are set to flag 0 before the file's overrides are read.
        tileFlags = new byte[3 + (tileNext.length)];
        tileAnim = new byte[3 + (tileNext.length)];

        for (int i = tileFlags.length - 1; i >= 0; i--) { // Assign default flag
            tileFlags[i] = defaultFlag;
        }

        tileFlags[0] = (byte) 0;
        tileFlags[1] = (byte) 0;
        tileFlags[2] = (byte) 0;

        pairCount = dis.readShort();
        while (pairCount-- > 0) {
            int key = dis.readByte() & 0xFF;
            tileFlags[key] = dis.readByte();
        }

        pairCount = dis.readShort();
        while (pairCount-- > 0) {
            byte key = dis.readByte();
            byte val = dis.readByte();
            tileAnim[key & 0xFF] = val;
        }

        dis.readShort();
    }

    public final void setViewport(int x, int y, int w, int h) {
        int mw = 1 * mapWidth;
        int mh = 1 * mapHeight;

        this.pixelWidth = mw * 24;
        this.pixelHeight = mh * 24;

        // The full tiles, plus one more column, plus one for a partial tile: a 176-pixel width
        // gives 7 + 1 + 1 = 9 columns, capped at the map width.
        viewColumns = (this.viewWidth / 24 + 1 + ((this.viewWidth % 24 != 0) ? 1 : 0));
        viewRows = (this.viewHeight / 24 + 1 + ((this.viewHeight % 24 != 0) ? 1 : 0));

        if (viewColumns > mw) {
            viewColumns = mw;
        }
        if (viewRows > mh) {
            viewRows = mh;
        }

        minTileX = 0 * mapWidth;
        minTileY = 0 * mapWidth;

        // The largest first tile that still fills the view: a map 20 tiles wide with 9 view
        // columns gives 11.
        maxTileX = 1 * mapWidth - viewColumns;
        maxTileY = 1 * mapHeight - viewRows;

        originX = -(1 << 30);
    }
}
