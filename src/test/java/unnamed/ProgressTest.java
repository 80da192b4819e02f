/*
 * Completes level 0 in a fresh slot, restarts the MIDlet with Game.restart and reads the saved
 * progress back. It checks that the rescue, monkeysLeft, maxWorld and maxLevel survive. Level 1,
 * which left the state at 101 before, now opens to state 114.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Game.*;

import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

/** Rescued monkeys and unlocked levels survive a restart. */
class ProgressTest {

    @Test
    void levelZeroDoneSurvivesRestart() throws Exception {
        DisplayHost m = start();
        newSlot();
        key(FIRE);
        waitState(115);
        key(FIRE);
        waitState(101);
        keys(RIGHT, FIRE);
        assertEquals(101, state(), "level 1 is still locked");
        keys(LEFT, FIRE);
        waitState(116);
        key(FIRE);
        waitSub(21);
        Constants2 p = (Constants2) get("player");
        // RIGHT is held in 100 ms steps, at most 40 times, until x reaches 224; the cap ends the
        // loop if the player stops short.
        for (int i = 0; i < 40 && p.x < 224; i++) {
            MicroEmu.hold(RIGHT, 100);
        }
        key(FIRE);
        waitSub(24);
        goOn();
        assertEquals(0, record(5)[0], "monkey 0 belongs to level 0");

        restart(m);
        // TileTable's private static flags are read after the restart, with the first byte
        // expected to be 0.
        Field f = TileTable.class.getDeclaredField("flags");
        f.setAccessible(true);
        assertEquals(0, ((byte[]) f.get(null))[0]);
        Requirement s = slot(0);
        assertEquals(1, s.rescued[0]);
        assertEquals(TileTable.monkeyCount() - 1, s.monkeysLeft);
        assertEquals(1, s.maxWorld);
        assertEquals(0, s.maxLevel);
        key(FIRE);
        waitState(2);
        key(FIRE);
        waitState(100);
        key(FIRE);
        waitState(101);
        keys(RIGHT, FIRE);
        waitState(114);
    }
}
