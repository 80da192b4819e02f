/*
 * Starts the game once and checks that each resource it opens loads through the game's own
 * readers: text sections, the language list, splash pictures, tilesets, image packs, MIDI tracks,
 * sprite definitions and images, and the 25 level map and layer pairs. Several checks read static
 * state left by an earlier load, such as the monkey rows counted by TileTable after Game.start,
 * TileMap2.tilesPerRow after a tileset and TileMap3.sprites after loadLayer, so the order of the
 * steps matters.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;
import org.junit.jupiter.api.Test;

/** Every resource the game opens is there and parses with the game's own readers. */
class ResourcesTest {

    @Test
    void everyResourceParses() throws Exception {
        // Game.start must come first, because monkeyCount is checked right after it and the
        // message names /mb.bin as the file behind that count.
        Game.start();
        assertTrue(TileTable.monkeyCount() > 0, "/mb.bin");
        IniReader text = new IniReader("/text__en.txt");
        String[] sections = {"game", "cutscenes_prof", "cutscenes_natsumi", "hints", "monkeys",
                "entitlements_novice", "entitlements_pro", "cmd", "help", "about"};
        // Minimum line counts, paired by index with sections. The monkeys section needs two lines
        // per monkey row, so 10 rows would need at least 20 lines.
        int[] least = {113, 13, 4, 3, 2 * TileTable.monkeyCount(), 10, 10, 17, 4, 1};
        for (int i = 0; i < sections.length; i++) {
            String[] lines = text.getLines(sections[i]);
            // Besides having enough lines, a section fails if its first line starts with "null: ".
            assertTrue(lines.length >= least[i] && !lines[0].startsWith("null: "), sections[i]);
        }
        assertTrue(text.getLines("help_topic").length <= text.getLines("help").length);
        assertEquals("English,en", new IniReader("lang.txt").getLines("lang")[0]);

        assertNotNull(GameScreen3.loadImage("/logo1.png"));
        assertNotNull(GameScreen3.loadImage("/sony.png"));
        for (String name : GameData.tilesetNames) {
            // tilesPerRow is cleared before each load, so a positive value proves that this
            // tileset set it and not an earlier one.
            TileMap2.tilesPerRow = 0;
            TileMap3.loadTileset("/" + name + ".png");
            assertTrue(TileMap2.tilesPerRow > 0, name);
        }
        String[] packs = {"/menu.bin", "/menu_bg.bin", "/icons.bin", "/monkeybook.bin", "/cutscenes.bin",
                "/worldselection.bin", "/gadgets.bin", "/game.bin", "/special.bin"};
        // Image counts, paired by index with packs. Only the last slot is checked, because a pack
        // holding fewer images would leave that slot of the fresh array null.
        int[] sizes = {40, 11, 13, 5, 20, 9, 7, 14, 2};
        for (int i = 0; i < packs.length; i++) {
            Image[] images = new Image[sizes[i]];
            Game.screen().openResource(images, packs[i], false);
            assertNotNull(images[sizes[i] - 1], packs[i]);
        }
        String[] tracks = (String[]) Game.get("resourceNames");
        // Only the first four names in resourceNames are opened as tracks. MidiSystem.getSequence
        // parses each one, so a file that is not a valid MIDI sequence fails.
        for (int i = 0; i < 4; i++) {
            assertNotNull(MidiSystem.getSequence(DisplayHost.openResource("/" + tracks[i] + ".mid")), tracks[i]);
        }

        Sprite2[] defs = Sprite2.sprites;
        // A positive result from getFrameCount(21) on the soft key definition shows that
        // sprites.bin was parsed.
        assertTrue(defs[GameData.softKeyAnimId].getFrameCount(21) > 0, "/sprites.bin");
        // Every definition is acquired before refreshImages. After that, each entry of the private
        // images array, read by reflection, must be non-null.
        for (int i = 0; i < defs.length; i++) {
            Sprite2.acquire(i);
        }
        Sprite2.refreshImages();
        Field f = Sprite2.class.getDeclaredField("images");
        f.setAccessible(true);
        for (Object image : (Object[]) f.get(null)) {
            assertNotNull(image, "/s<i>");
        }

        java.util.Set<Integer> placed = new java.util.HashSet<>();
        for (int id = 0; id < 25; id++) {
            TileMap3 m = new TileMap3(176, 220);
            m.load(id);
            m.build();
            // A nonzero collision value at the last pixel, (pixelWidth-1, pixelHeight-1), shows
            // that build used the map's tile data.
            assertNotEquals(0, m.getCollision(m.pixelWidth - 1, m.pixelHeight - 1), "/b" + id);
            m.loadLayer(id, null);
            assertEquals(id, m.loadedId, "/l" + id);
            boolean player = false;
            for (Sprite2 s : TileMap3.sprites) {
                player |= s.spriteId == 0;
                // For monkey sprites, speedFactor minus one is collected as the row placed, across
                // all levels. A speedFactor of 1 records row 0.
                if (s.spriteId == Constants2.monkeyType) placed.add(s.speedFactor - 1);
            }
            assertTrue(player, "/l" + id + " has a player");
        }
        // Id 25 is an empty layer, and loadLayer must report it as false.
        assertFalse(new TileMap3(176, 220).loadLayer(25, null), "/l25 is empty");
        // The distinct placed rows plus the 71 rows that no level places must cover every row.
        // With 97 rows, that means 26 distinct placed rows.
        assertEquals(TileTable.monkeyCount() - 71, placed.size(), "/mb.bin: the placed rows and 71 that no level places");
    }
}
