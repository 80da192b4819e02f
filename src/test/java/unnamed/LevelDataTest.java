/*
 * Builds small level and sprite data, in memory or as files beside the test classes, and loads it
 * through TileMap3, LevelMap, TileMap, Sprite2 and Sprite. It then checks the grids, camera
 * offsets, frame sequences and painting that those classes derive. field and setField reach
 * private int fields by reflection. onClassPath puts a file where the resource lookup finds it,
 * and each such file is deleted as soon as it has been loaded. spriteData yields the same bytes
 * for both sprite classes, so Sprite2 and Sprite are held to the same expectations, as TileMap3
 * and LevelMap are.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.Test;

/** The tile maps' geometry, collision and depth grids and camera; the sprites' sequences and painting. */
class LevelDataTest {

    /**
     * The field is looked up on c, which may be a superclass of o's class; this is how TileMap2's
     * fields are read from a TileMap3 below.
     */
    static int field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    /**
     * getDeclaredField does not search superclasses, so the field must be declared in o's own
     * class.
     */
    static void setField(Object o, String name, int value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, value);
    }

    /** A file of that name beside the test classes, where getResourceAsStream finds it. */
    static File onClassPath(String name) throws Exception {
        // Resolves the directory the test classes were loaded from and names a file inside it; the
        // code source location must be a directory for the file to be written there.
        return new File(new File(LevelDataTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), name);
    }

    /** 16x16 tiles: a solid border (tile 2, flag 4), a passable inside (tile 1), tile 3 at (3,3) raised. */
    @Test
    void levelGridsAndCamera() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // The layout written is three zero bytes, then width and height as big-endian shorts, then
        // one byte per tile, row by row.
        o.write(new byte[3]);
        o.writeShort(16);
        o.writeShort(16);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
                o.writeByte(x % 15 == 0 || y % 15 == 0 ? 2 : x == 3 && y == 3 ? 3 : 1);
        o.write(new byte[] {1, 0, 0, 4, 3, 0, 0, 1, 2, 4, 0, 2, 2, -1, 3, -1, 0, 0});
        File f = onClassPath("b99");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.writeTo(out);
        }
        // The map reads every byte in load, so the file can be deleted before build; build derives
        // the grids that all the queries below use, so it must come first.
        TileMap3 m = new TileMap3(176, 220);
        m.load(99);
        f.delete();
        m.build();

        assertEquals(1, m.getCollision(5, 5), "solid border");
        assertEquals(3, m.getCollision(40, 40), "passable inside");
        // A point left of the map gives 0 instead of failing.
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
        // wrap folds a negative value into range: -1 with 10 gives 9.
        assertEquals(9, TileMap2.wrap(-1, 10));

        // getExitDirection is static, yet its answer changes with each scrollTo, so it reads state
        // that the last scroll left behind. It returns its argument when the camera sits against
        // that edge: 0 and 2 at the top-left, 1 and 3 at the bottom-right. Otherwise it returns
        // -1.
        m.scrollTo(0, 0);
        assertEquals(0, m.getOffsetX());
        assertEquals(0, m.getOffsetY());
        assertEquals(2, TileMap3.getExitDirection(2));
        assertEquals(0, TileMap3.getExitDirection(0));
        // The scroll is clamped so that the map's right edge meets the view: 88 - (384 - 88) =
        // -208. Here 88 and 110 are half of 176 and 220, and 384 is the map's width in pixels.
        m.scrollTo(1000, 1000);
        assertEquals(88 - (384 - 88), m.getOffsetX());
        assertEquals(110 - (384 - 110), m.getOffsetY());
        assertEquals(3, TileMap3.getExitDirection(3));
        assertEquals(1, TileMap3.getExitDirection(1));
        // The camera's x moves from 296, where the previous scroll left it, one eighth of the way
        // toward 200: 296 - 96 / 8 = 284.
        m.scrollTo(200, 200);
        assertEquals(88 - 284, m.getOffsetX(), "an eighth of the way");
        assertEquals(110 - 264, m.getOffsetY());
        assertEquals(-1, TileMap3.getExitDirection(3));
    }

    /** 2x2 tiles, all tile 3: ordinary and solid, so the shifted depth writes run past the bottom row. */
    @Test
    void solidBottomRowsBuildEveryColumn() throws Exception {
        File f = onClassPath("b98");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[] {0, 0, 0, 0, 2, 0, 2, 3, 3, 3, 3, 1, 0, 0, 4, 3, 0, 0, 0, 0, 1, 3, -1, 0, 0});
        }
        TileMap3 m = new TileMap3(176, 220);
        m.load(98);
        // LevelMap loads the same file before it is deleted, so the two classes are checked
        // against the same numbers.
        LevelMap twin = new LevelMap(176, 220);
        twin.loadMap(98);
        f.delete();
        m.build();
        twin.setViewport(0, 0, 1, 1);
        assertEquals(3, m.getCollision(30, 5), "the third column is built");
        assertEquals(4, m.getDepth(30, 0));
        assertEquals(3, twin.getCellKind(30, 5));
        assertEquals(4, twin.getDistance(30, 0));
    }

    @Test
    void tileMapTwinGeometry() throws Exception {
        // b0 is read as a resource from the test classpath, not written by the test.
        TileMap m = new TileMap(480, 240);
        m.load(new DataInputStream(getClass().getResourceAsStream("/b0")));
        m.setViewport(0, 0, 1, 1);
        assertEquals(384, m.pixelWidth);
        assertEquals(0, field(m, TileMap.class, "maxTileX"), "21 columns capped at the map's 16");
        assertEquals(5, field(m, TileMap.class, "maxTileY"));
        // -5 with 4 folds to 3, and 9 with 4 to 1, so wrap handles values more than one range away
        // in either direction.
        assertEquals(3, TileMap.wrap(-5, 4));
        assertEquals(1, TileMap.wrap(9, 4));
    }

    /**
     * One image with one 4x4 tile; frames of type 1, 4 and 3 with one block each; sequence 0: 3
     * type-4 steps (durations 2, 0, 1), looping forever; sequence 1: 2 type-3 path steps
     * that move nowhere, the first lasting 1 tick.
     */
    static DataInputStream spriteData() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(new byte[] {0, 1, 0, 1, 0, 1, 0, 0, 0, 4, 4});
        o.write(new byte[12]);
        o.write(new byte[] {0, 3, 0, 1, 1, -8, -16, 8, 0, -8, -16, 0, 0});
        o.write(new byte[] {0, 1, 4, 0, 0, 4, 4, 0, 0, 0, 0, 0, 1, 3, 0, 0, 4, 4, 0, 0, 0, 0});
        o.write(new byte[] {0, 2, 0, 3, 4, 0, 0});
        // Each step of sequence 0 is a duration short followed by a zero short.
        for (int d : new int[] {2, 0, 1}) {
            o.writeShort(d);
            o.writeShort(0);
        }
        o.write(new byte[] {0, 2, 3, 0, 0, 0, 1});
        o.write(new byte[14]);
        return new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
    }

    /** Sprite2's definition 0 read from spriteData, and an animation of it. */
    static Sprite2 animation() throws Exception {
        DataInputStream s = spriteData();
        // The four calls consume the stream in the order its bytes were written, so they must keep
        // this order.
        Sprite2.allocateImages(1);
        Sprite2.readFrameTable(s);
        Sprite2.allocateSprites(1);
        Sprite2.sprites[0] = new Sprite2();
        Sprite2.sprites[0].readFrameData(s);
        return Constants2.createAnimation(0, 0);
    }

    static Sprite twin() throws Exception {
        // Sprite reads the same bytes; its loadSprite is private and is reached by reflection.
        // start is called before the sprite is used.
        Sprite.allocate(1);
        DataInputStream s = spriteData();
        Sprite.loadFrameData(s);
        Sprite t = new Sprite();
        Method load = Sprite.class.getDeclaredMethod("loadSprite", DataInputStream.class);
        load.setAccessible(true);
        load.invoke(t, s);
        t.start();
        return t;
    }

    @Test
    void sequenceReportsItsLastFrame() throws Exception {
        Sprite2 a = animation();
        assertEquals(3, a.getFrameCount(0));
        assertEquals(-1, a.frame);
        a.setSequence(5);
        assertEquals(0, a.sequenceId, "an unknown sequence is ignored");
        int[] seen = new int[5];
        for (int i = 0; i < 5; i++) {
            a.update();
            seen[i] = a.frame;
        }
        // With durations 2, 0 and 1, frame 0 shows for two updates, the zero-length step never
        // shows, frame 2 shows once, and then the loop returns to frame 0.
        assertArrayEquals(new int[] {0, 0, 2, 0, 0}, seen);
        // Setting the sequence that is already playing still restarts it, resetting frame to -1.
        a.setSequence(0);
        assertEquals(-1, a.frame);

        a.setSequence(1);
        a.update();
        assertEquals(0, a.velocityY, "a path step that moves nowhere");
        // The twin is only required to run a path step's update without throwing; nothing is
        // asserted.
        Sprite t = twin();
        t.setSequence(1);
        t.update();
    }

    /** Paints frame at facing onto a 20x20 image at (10, 10) and returns the pixel at (x, y). */
    static int pixel(Object sprite, String facingField, int frame, int facing, int x, int y) throws Exception {
        // The frame and facing are set by reflection, bypassing whatever the sequence would pick;
        // paint is then called reflectively so that either sprite class fits. The & 0xFFFFFF drops
        // the alpha.
        setField(sprite, "frameIndex", frame);
        setField(sprite, facingField, facing);
        Image target = Image.createImage(20, 20);
        sprite.getClass().getMethod("paint", Graphics.class, int.class, int.class).invoke(sprite, target.getGraphics(), 10, 10);
        int[] rgb = new int[1];
        target.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** A red 4x4 block at (0, 0): a type-4 frame facing right turns in place, a type-3 frame facing down flips above. */
    @Test
    void turnedAndFlippedFramesDraw() throws Exception {
        // Image.createImage needs the emulator running, so init comes first.
        MicroEmu.init(Collections.<String, String>emptyMap());
        Image red = Image.createImage(4, 4);
        Graphics g = red.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 4, 4);
        Sprite2 a = animation();
        Sprite t = twin();
        // The static images array of both classes is replaced, so paint draws the red block
        // whatever image table the data set up.
        for (Class<?> c : new Class<?>[] {Sprite2.class, Sprite.class}) {
            Field f = c.getDeclaredField("images");
            f.setAccessible(true);
            f.set(null, new Image[] {red});
        }
        assertEquals(0xFF0000, pixel(a, "forcedOrientation", 1, 1, 11, 11));
        assertEquals(0xFF0000, pixel(a, "forcedOrientation", 2, 2, 11, 7));
        assertEquals(0xFF0000, pixel(t, "forcedTransform", 1, 1, 11, 11));
        assertEquals(0xFF0000, pixel(t, "forcedTransform", 2, 2, 11, 7));
    }
}
