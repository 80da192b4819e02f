/*
 * Takes a new game through sub-state 22, reached with the right soft key. There it checks that
 * LEFT is ignored and that FIRE on the second entry flips the first byte of record 2. It then
 * reaches 22 again both by the soft key and by hiding and reshowing the game screen. Finally it
 * quits through sub-state 26 to state 101, with the slot's world at 0.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Game.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.jupiter.api.Test;

class PauseTest {
    @Test
    void pauseMenuResumesTogglesSoundShowsGadgetAndQuits() throws Exception {
        DisplayHost m = start();
        newGame();
        keys(42, 48, 48, 42, 51);
        assertTrue(Constants2.showDebug);
        TileMap3 level = (TileMap3) get("level");
        Constants2 p = GameScreen2.player;
        // The pixel just below the player, shifted by the level's camera offset, turns red once
        // debug drawing is on.
        waitFor(() -> (MicroEmu.screen().getRGB(level.getOffsetX() + p.x, level.getOffsetY() + p.y + 1) & 0xFFFFFF) == 0xFF0000,
                "debug mark");
        keys(42, 48, 48, 42, 54);
        assertFalse(GameScreen2.player.hasBonusItem);
        key(SOFT_RIGHT);
        waitSub(22);
        key(LEFT);
        assertEquals(22, subState());
        key(DOWN);
        // The byte is read before FIRE so that the change can be seen after it.
        byte sound = record(2)[0];
        key(FIRE);
        assertNotEquals(sound, record(2)[0]);
        key(DOWN);
        key(FIRE);
        waitSub(19);
        key(SOFT_RIGHT);
        waitSub(22);
        keys(UP, UP, FIRE);
        waitSub(21);
        // Showing another Displayable and then the game screen again hides and reshows the canvas,
        // which brings up sub-state 22 by itself.
        Display.getDisplay(m).setCurrent(new Form("call"));
        Display.getDisplay(m).setCurrent(screen());
        waitSub(22);
        keys(DOWN, DOWN, DOWN, FIRE);
        waitSub(26);
        key(FIRE);
        waitState(101);
        assertEquals(0, screen().getCurrentSlot().world);
    }
}
