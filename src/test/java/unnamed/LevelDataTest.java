package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

/** Job 20: the tile maps' geometry, collision and depth grids and camera; Sprite2's frame count. */
class LevelDataTest {

    static int field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    /** 16x16 tiles: a solid border (tile 2, flag 4), a passable inside (tile 1), tile 3 at (3,3) raised. */
    @Test
    void levelGridsAndCamera() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(new byte[3]);
        o.writeShort(16);
        o.writeShort(16);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
                o.writeByte(x % 15 == 0 || y % 15 == 0 ? 2 : x == 3 && y == 3 ? 3 : 1);
        o.write(new byte[] {1, 0, 0, 4, 3, 0, 0, 1, 2, 4, 0, 2, 2, -1, 3, -1, 0, 0});
        File f = new File(new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()), "b99");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.writeTo(out);
        }
        TileMap3 m = new TileMap3(176, 220);
        m.load(99);
        f.delete();
        m.build();

        assertEquals(1, m.getCollision(5, 5), "solid border");
        assertEquals(3, m.getCollision(40, 40), "passable inside");
        assertEquals(0, m.getCollision(-1, 5));
        assertEquals(2, m.getCollision(384, 5), "right edge, past the last sub-cell");
        assertEquals(4, m.getCellType(5, 5));
        assertEquals(2, m.countBlocked(75, 40));
        assertEquals(1, m.countBlocked(75, 50));
        assertEquals(0, m.countBlocked(75, 200));
        assertEquals(88, m.adjustY(75, 40));
        assertEquals(2, m.getDepth(75, 100));
        assertEquals(0, m.getDepth(75, 200));
        assertEquals(Integer.MAX_VALUE, m.getDepth(-30, 0));
        assertEquals(7, field(m, TileMap2.class, "maxX"));
        assertEquals(5, field(m, TileMap2.class, "maxY"));
        assertEquals(9, TileMap2.wrap(-1, 10));

        m.scrollTo(0, 0);
        assertEquals(0, m.getOffsetX());
        assertEquals(0, m.getOffsetY());
        assertEquals(2, TileMap3.getExitDirection(2));
        assertEquals(0, TileMap3.getExitDirection(0));
        m.scrollTo(1000, 1000);
        assertEquals(88 - (384 - 88), m.getOffsetX());
        assertEquals(110 - (384 - 110), m.getOffsetY());
        assertEquals(3, TileMap3.getExitDirection(3));
        assertEquals(1, TileMap3.getExitDirection(1));
        m.scrollTo(200, 200);
        assertEquals(88 - 284, m.getOffsetX(), "an eighth of the way");
        assertEquals(110 - 264, m.getOffsetY());
        assertEquals(-1, TileMap3.getExitDirection(3));
    }

    @Test
    void tileMapTwinGeometry() throws Exception {
        TileMap m = new TileMap(480, 240);
        m.load(new DataInputStream(getClass().getResourceAsStream("/b0")));
        m.setViewport(0, 0, 1, 1);
        assertEquals(384, m.pixelWidth);
        assertEquals(0, field(m, TileMap.class, "maxTileX"), "21 columns capped at the map's 16");
        assertEquals(5, field(m, TileMap.class, "maxTileY"));
        assertEquals(3, TileMap.wrap(-5, 4));
        assertEquals(1, TileMap.wrap(9, 4));
    }

    /** One image, one 16x16 frame, one sequence of 3 type-4 steps (durations 2, 0, 1), looping forever. */
    @Test
    void sequenceReportsItsLastFrame() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(new byte[] {0, 1, 0, 1, 0, 1, 0, 0, 0, 16, 16});
        o.write(new byte[12]);
        o.write(new byte[] {0, 1, 0, 1, 1, -8, -16, 8, 0, -8, -16, 0, 0, 0, 1, 0, 3, 4, 0, 0});
        for (int d : new int[] {2, 0, 1}) {
            o.writeShort(d);
            o.writeShort(0);
        }
        DataInputStream s = new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
        Sprite2.allocateImages(1);
        Sprite2.readFrameTable(s);
        Sprite2.allocateSprites(1);
        Sprite2.sprites[0] = new Sprite2();
        Sprite2.sprites[0].readFrameData(s);

        Sprite2 a = Constants2.createAnimation(0, 0);
        assertEquals(3, a.getFrameCount(0));
        assertEquals(-1, a.frame);
        a.setSequence(5);
        assertEquals(0, a.sequenceId, "an unknown sequence is ignored");
        int[] seen = new int[5];
        for (int i = 0; i < 5; i++) {
            a.update();
            seen[i] = a.frame;
        }
        assertArrayEquals(new int[] {0, 0, 2, 0, 0}, seen);
        a.setSequence(0);
        assertEquals(-1, a.frame);
    }
}
