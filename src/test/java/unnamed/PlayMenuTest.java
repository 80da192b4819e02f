/*
 * Opens each entry of the play menu, state 100, in turn and checks the browsers behind it, states
 * 103 to 106. The gadget browser skips gadget 3 and drops its Info command for a locked gadget.
 * The level browser skips worlds 2 to 4, and with 150 bananas only book entry 3 is unlocked.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Game.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Command;
import org.junit.jupiter.api.Test;

/** The play menu (100) and its browsers. */
class PlayMenuTest {

    /**
     * leftCommand is private, so it is read by reflection; null means no left command is shown.
     */
    static String leftLabel() throws Exception {
        Field f = GameScreen3.class.getDeclaredField("leftCommand");
        f.setAccessible(true);
        Command c = (Command) f.get(screen());
        return c == null ? null : c.getLabel();
    }

    @Test
    void playGadgetsLevelsBookAndSlots() throws Exception {
        start();
        newSlot();
        key(FIRE);
        waitState(115);
        key(FIRE);
        waitState(101);
        key(SOFT_RIGHT);
        waitState(100);

        // Each DOWN and FIRE opens the next state in turn, so the menu keeps its cursor on the
        // entry last opened.
        keys(DOWN, FIRE);
        waitState(103);
        assertEquals("Info", leftLabel());
        keys(RIGHT, RIGHT, FIRE);
        assertEquals(2, num("gadgetChoice"));
        assertNull(leftLabel(), "a locked gadget has no Info");
        assertEquals(103, state());
        key(RIGHT);
        assertEquals(4, num("gadgetChoice"), "gadget 3 is skipped");
        keys(LEFT, LEFT, FIRE);
        waitState(117);
        assertEquals(1, num("gadgetChoice"));
        key(SOFT_RIGHT);
        waitState(103);
        key(SOFT_RIGHT);
        waitState(100);

        keys(DOWN, FIRE);
        waitState(104);
        key(RIGHT);
        assertArrayEquals(new byte[] {1, 25}, (byte[]) get("levelMonkeys"));
        keys(RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(17, num("itemIndex"), "worlds 2 to 4 are skipped");
        key(SOFT_RIGHT);
        waitState(100);

        // The bananas are set on slot 0 before the book opens, so unlockedFlags are computed from
        // 150.
        slot(0).bananas = 150;
        keys(DOWN, FIRE);
        waitState(105);
        boolean[] unlocked = (boolean[]) get("unlockedFlags");
        for (int i = 0; i < unlocked.length; i++) {
            assertEquals(i == 3, unlocked[i], "book entry " + i);
        }
        key(RIGHT);
        assertEquals("Expert", ((String[]) get("items"))[num("cursor")]);
        key(SOFT_RIGHT);
        waitState(100);

        keys(DOWN, FIRE);
        waitState(106);
    }
}
