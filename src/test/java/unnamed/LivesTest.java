/*
 * Plays level 1 through the emulator with Game's helpers and checks the health and lives rules.
 * Each hazard touch costs one health and sends the player back, and the fifth costs a life and
 * refills health to 5. Losing the last life reaches sub-state 29, which UP does not leave and FIRE
 * leaves with lives back at 3.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Game.*;

import org.junit.jupiter.api.Test;

class LivesTest {
    /** Walks from the start onto the level-1 hazard at (168,264), which sends the player back. */
    static void touchHazard() throws Exception {
        // DOWN is held until the player reaches the hazard's row at y 264, then RIGHT until y
        // drops below 100, which shows the player has been sent back.
        holdUntil(DOWN, () -> GameScreen2.player.y >= 264);
        holdUntil(RIGHT, () -> GameScreen2.player.y < 100);
    }

    @Test
    void lostLifeShowsBannerAndNoLivesShowGameOver() throws Exception {
        start();
        newSlot();
        worldMap();
        keys(42, 48, 48, 42, 52, RIGHT, FIRE);
        waitSub(21);
        assertEquals(1, GameScreen2.currentLevel);
        Requirement slot = screen().getCurrentSlot();
        Constants2 p = GameScreen2.player;
        // The HUD colour at (58, 14) marks the fifth heart; waiting for it also means the HUD has
        // been painted before any touch.
        waitFor(() -> (MicroEmu.screen().getRGB(58, 14) & 0xFFFFFF) == 0xF0A030, "fifth heart");
        for (int i = 0; i < 4; i++) {
            touchHazard();
        }
        assertEquals(1, p.health);
        assertNotEquals(0xF0A030, MicroEmu.screen().getRGB(58, 14) & 0xFFFFFF);
        touchHazard();
        waitFor(() -> slot.lives == 2, "a lost life");
        assertTrue((Boolean) get("slideActive"));
        assertEquals(5, p.health);
        // Lives are set straight to 1, so the next five touches use up the last life.
        slot.lives = 1;
        for (int i = 0; i < 5; i++) {
            touchHazard();
        }
        waitSub(29);
        assertEquals(0, slot.lives);
        key(UP);
        assertEquals(29, subState());
        key(FIRE);
        waitSub(21);
        assertEquals(3, slot.lives);
        keys(42, 48, 48, 42, 53);
        holdUntil(DOWN, () -> p.y >= 264);
        holdUntil(RIGHT, () -> p.x >= 200);
        assertEquals(5, p.health);
        assertTrue(p.y >= 264);
        keys(42, 48, 48, 42, 54);
        assertTrue(p.hasBonusItem);
        assertEquals(1, slot.bonusFound[1]);
        keys(42, 48, 48, 42, 55);
        waitSub(37);
    }
}
