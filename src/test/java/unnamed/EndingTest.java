/*
 * Plays a new slot from the world map into flat level 24, the last of the 25 levels. It walks
 * right to the exit, then reads the two closing story pages. FIRE must then return to state 2,
 * with the slot reset to world 1, level 0.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Game.*;

import org.junit.jupiter.api.Test;

class EndingTest {
    @Test
    void lastLevelEndsWithTwoPagesThenMainMenu() throws Exception {
        start();
        newSlot();
        worldMap();
        keys(42, 48, 48, 42, 52);
        // Twelve RIGHT presses move the world map marker onto the last level before FIRE starts
        // it.
        for (int i = 0; i < 12; i++) {
            key(RIGHT);
        }
        key(FIRE);
        waitSub(21);
        assertEquals(24, GameScreen2.currentLevel);
        holdUntil(RIGHT, () -> GameScreen2.player.x >= 222);
        key(FIRE);
        waitSub(24);
        key(FIRE);
        waitSub(37);
        assertTrue(GameScreen3.storyTexts[11].startsWith(((String[]) get("items"))[0]));
        key(UP);
        // menuAnimFrame counts story pages: 0 on the first, 1 after FIRE on the second.
        assertEquals(0, num("menuAnimFrame"));
        key(FIRE);
        waitFor(() -> num("menuAnimFrame") == 1, "second page");
        assertTrue(GameScreen3.storyTexts[12].startsWith(((String[]) get("items"))[0]));
        key(FIRE);
        waitState(2);
        Requirement slot = screen().getCurrentSlot();
        assertEquals(1, slot.world);
        assertEquals(0, slot.level);
    }
}
