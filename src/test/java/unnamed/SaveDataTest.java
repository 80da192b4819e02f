/*
 * Covers the save data. A Requirement and a GameState are each written to an in-memory stream and
 * read back with the same number, and the book entry rules of hasBookEntry are stepped across
 * their thresholds. TileTable's flags are checked through record 5 of the record store. The monkey
 * table loaded once in loadTable is shared by every book-entry check, and because TileTable's
 * flags are static, the tests that use them reset them first.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The slot stream (Requirement, GameState), the book rules and TileTable's record 5. */
class SaveDataTest {
    /**
     * Loaded once after Game.start and passed to every hasBookEntry call.
     */
    static TileTable table;

    @BeforeAll
    static void loadTable() throws Exception {
        Game.start();
        table = new TileTable("/mb.bin");
    }

    /**
     * Wraps only the bytes written so far; anything written to b afterwards is not seen by the
     * returned stream.
     */
    static DataInputStream reread(ByteArrayOutputStream b) {
        return new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
    }

    @Test
    void slotRoundTripKeepsEveryField() throws Exception {
        Requirement a = new Requirement(4);
        a.name = "Zed";
        a.iconIndex = 3; a.level = 2; a.world = 5; a.setting = 1; a.maxWorld = 4; a.maxLevel = 6;
        a.muted = 0; a.gadgetLevel = 5; a.bananas = 812; a.lives = 7; a.health = 2; a.deaths = 300;
        a.bestWorld = 3; a.monkeysLeft = 9;
        a.rescued[1] = 1; a.completedLevels[24] = 1; a.bonusFound[7] = 1;
        a.setFlag((byte) 1); a.setFlag((byte) 8);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The same number 4 is passed to write here and to read below, so both sides use one
        // layout.
        a.write(new DataOutputStream(b), 4);

        // r is built with 1, not 4, yet after reading with 4 its arrays must equal a's.
        Requirement r = new Requirement(1);
        DataInputStream in = reread(b);
        r.read(in, 4);
        // available() is 0 only if read consumed exactly the bytes that write produced.
        assertEquals(0, in.available());
        assertEquals("Zed", r.name);
        assertArrayEquals(new int[] {3, 2, 5, 1, 4, 6, 0, 5, 812, 7, 2, 300, 3, 9},
                new int[] {r.iconIndex, r.level, r.world, r.setting, r.maxWorld, r.maxLevel, r.muted,
                        r.gadgetLevel, r.bananas, r.lives, r.health, r.deaths, r.bestWorld, r.monkeysLeft});
        assertArrayEquals(a.rescued, r.rescued);
        assertArrayEquals(a.completedLevels, r.completedLevels);
        assertArrayEquals(a.bonusFound, r.bonusFound);
        assertFalse(r.hasFlag((byte) 1), "hasFlag is false once the bit is set");
        // Flags 1 and 8 were set on a. After the round trip both read false and the unset flag 2
        // reads true, so hasFlag reports the bits that are clear.
        assertTrue(r.hasFlag((byte) 2));
        assertFalse(r.hasFlag((byte) 8));
    }

    @Test
    void gameStateRoundTrip() throws Exception {
        GameState a = new GameState(2);
        // deaths is negative to show that a signed value survives the stream.
        a.name = "Q"; a.iconIndex = 4; a.gadgetLevel = 6; a.bananas = 1000; a.deaths = -2; a.bestWorld = 3; a.rescued[1] = 1;
        a.bonusFound[0] = 1; a.setFlag((byte) 2);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        a.writeTo(new DataOutputStream(b), 2);
        GameState r = new GameState(2);
        r.readFrom(reread(b), 2);
        assertEquals("Q", r.name);
        assertArrayEquals(new int[] {4, 6, 1000, -2, 3, 1, 1}, new int[] {r.iconIndex, r.gadgetLevel, r.bananas, r.deaths, r.bestWorld, r.rescued[1], r.bonusFound[0]});
        // Flag 2 was set, so hasFlag reads false after the round trip, as it does for Requirement.
        assertFalse(r.hasFlag((byte) 2));
    }

    /**
     * Compares hasBookEntry for entry c, using the shared table, with the expected answer; the
     * message names the entry.
     */
    static void entry(Requirement r, int c, boolean expected) {
        assertEquals(expected, r.hasBookEntry(c, table), "book entry " + c);
    }

    @Test
    void bookEntryRules() {
        // Each entry is stepped from just below to exactly its threshold: entry 3 at 150 bananas,
        // 8 at 800, 4 at bestWorld 1, 9 at 5, 5 at gadgetLevel 5 and 6 at monkeysLeft 71. Entry 0
        // needs monkeysLeft below the constructor's count, and entry 10 stays false throughout.
        Requirement r = new Requirement(TileTable.monkeyCount());
        entry(r, 0, false);
        r.monkeysLeft--; entry(r, 0, true);
        // bonusFound[3] must be exactly 1, because 2 does not grant entry 2. Entry 7 additionally
        // needs bonusFound[9].
        r.bonusFound[3] = 2; entry(r, 2, false);
        r.bonusFound[3] = 1; entry(r, 2, true); entry(r, 7, false);
        r.bonusFound[9] = 1; entry(r, 7, true);
        r.bananas = 149; entry(r, 3, false);
        r.bananas = 150; entry(r, 3, true);
        r.bananas = 799; entry(r, 8, false);
        r.bananas = 800; entry(r, 8, true);
        r.bestWorld = 0; entry(r, 4, false);
        r.bestWorld = 1; entry(r, 4, true);
        r.bestWorld = 4; entry(r, 9, false);
        r.bestWorld = 5; entry(r, 9, true);
        r.gadgetLevel = 4; entry(r, 5, false);
        r.gadgetLevel = 5; entry(r, 5, true);
        r.monkeysLeft = 70; entry(r, 6, false);
        r.monkeysLeft = 71; entry(r, 6, true);
        entry(r, 10, false);
    }

    @Test
    void fullLevelEntryNeedsEveryMonkeyOfOneLevel() {
        // The flags are static and other tests change them, so they are reset first.
        TileTable.resetFlags();
        Requirement r = new Requirement(TileTable.monkeyCount());
        // Level 1 places rows 1 and 25, with speedFactor 2 and 26. Rescuing row 1 alone does not
        // grant entry 1; adding row 25 completes the level.
        r.rescued[1] = 1;
        entry(r, 1, false);
        r.rescued[25] = 1;
        entry(r, 1, true);
    }

    /** As initMenu does it: restoreFlags reads record 5 from the store its caller opened. */
    static void restoreInOpenStore() throws Exception {
        GameScreen3.openRecordStore();
        TileTable.restoreFlags();
        GameScreen3.closeRecordStore();
    }

    @Test
    void tileFlagsGoThroughRecordFive() throws Exception {
        TileTable.resetFlags();
        assertArrayEquals(new byte[] {2}, table.findMonkeys(2, null), "layer 2 is loaded and names monkey 2");
        // resetFlags has already written record 5: one byte per monkey row, with the entry at
        // index 2 holding 2.
        byte[] saved = Game.record(5);
        assertEquals(TileTable.monkeyCount(), saved.length);
        assertEquals(2, saved[2]);
        // setFlag(7, 2) adds monkey 7 to layer 2 in memory only. Record 5 still holds the reset
        // values, so restoring removes it again.
        TileTable.setFlag(7, 2);
        assertArrayEquals(new byte[] {2, 7}, table.findMonkeys(2, null));
        restoreInOpenStore();
        assertArrayEquals(new byte[] {2}, table.findMonkeys(2, null), "restoreFlags reads record 5 back");
        TileTable.setFlag(7, 2);
        // saveFlags writes the change to record 5, so after a reset and a restore, monkey 7 is
        // back in layer 2.
        TileTable.saveFlags();
        TileTable.resetFlags();
        restoreInOpenStore();
        assertArrayEquals(new byte[] {2, 7}, table.findMonkeys(2, null));
    }
}
