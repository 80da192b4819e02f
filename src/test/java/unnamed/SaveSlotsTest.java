/*
 * Drives the emulated game by key presses through the save slot states. It types a name for a new
 * slot, checks that the first slot's icon is refused for a second slot, and visits the colour help
 * page. It then chooses the first slot, toggles its setting and deletes a slot. Finally it checks
 * the start of record 4 and restarts the MIDlet to see the remaining slot read back.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Game.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** Save slots (states 106 to 113), kept in record 4 and read back on the next start; the colour help page (113). */
class SaveSlotsTest {

    @Test
    void createChooseToggleDeleteAndReadBack() throws Exception {
        DisplayHost m = start();
        key(FIRE);
        waitState(2);
        key(FIRE);
        waitState(107);
        key(SOFT_LEFT);
        assertEquals(107, state(), "an empty name cannot be accepted");
        keys(FIRE, RIGHT, FIRE, FIRE, SOFT_RIGHT);
        assertEquals("AB", get("nameBuffer"));
        java.awt.image.BufferedImage shot = MicroEmu.screen();
        // On row 262 the pixel at x 24 must have the strip colour, and some pixels between x 26
        // and 59 must be white, which shows the name typed so far.
        assertEquals(0x80502A, shot.getRGB(24, 262) & 0xFFFFFF, "the strip under the keyboard");
        int white = 0;
        for (int x = 26; x < 60; x++) {
            white += (shot.getRGB(x, 262) & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        assertTrue(white > 0, "the name typed so far shows on the strip");
        key(SOFT_LEFT);
        waitState(108);
        key(FIRE);
        waitState(110);
        key(FIRE);
        waitState(100);

        keys(UP, FIRE);
        waitState(106);
        keys(DOWN, FIRE);
        waitState(107);
        keys(FIRE, SOFT_LEFT);
        waitState(108);
        key(FIRE);
        // Icon 0 is already used by the first slot, so FIRE on it stays in state 108. RIGHT then
        // moves to icon 1, which the new slot keeps.
        assertEquals(108, state(), "icon 0 belongs to the first slot");
        keys(RIGHT, FIRE);
        waitState(110);
        keys(DOWN, DOWN, FIRE);
        waitState(113);
        assertTrue(StartMenuTest.text("help").get(3).startsWith(((String[]) get("items"))[0]), "the tips topic");
        key(SOFT_RIGHT);
        waitState(110);
        keys(DOWN, FIRE);
        waitState(100);
        // The new slot is index 1, with icon 1 and setting 1.
        assertEquals(1, num("currentSlotIndex"));
        assertEquals(1, slot(1).iconIndex);
        assertEquals(1, slot(1).setting);

        key(FIRE);
        waitState(106);
        keys(UP, FIRE);
        waitState(111);
        keys(DOWN, FIRE);
        // Choice 1 in state 111 toggles the first slot's setting from 0 to 1, and SOFT_RIGHT then
        // returns to state 106.
        assertEquals(1, slot(0).setting, "choice 1 toggles the setting");
        key(SOFT_RIGHT);
        waitState(106);
        keys(UP, FIRE);
        waitState(111);
        key(FIRE);
        waitState(100);
        // FIRE on choice 0 of state 111 opens the first slot and leads to state 100.
        assertEquals(0, num("currentSlotIndex"));

        key(FIRE);
        waitState(106);
        keys(DOWN, FIRE);
        waitState(111);
        keys(DOWN, DOWN, FIRE);
        waitState(112);
        key(SOFT_LEFT);
        waitState(106);
        assertEquals(1, ((Vector<?>) get("saveSlots")).size());

        // The first two bytes must read 0 and 1, followed by the first slot's name as written by
        // writeUTF.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record(4)));
        assertEquals(0, in.readByte());
        assertEquals(1, in.readByte());
        assertEquals("AB", in.readUTF());

        // restart reopens the MIDlet on the same store, so the name, icon and setting checked here
        // come from record 4.
        restart(m);
        assertEquals("AB", slot(0).name);
        assertEquals(0, slot(0).iconIndex);
        assertEquals(1, slot(0).setting);
        key(FIRE);
        waitState(2);
        key(FIRE);
        waitState(100);
    }
}
