/*
 * Plays level 0 to its end and goes on into level 1 and then level 2 through the emulator. Digit
 * keys pick an option, arrows are held until the player reaches a position, and the game's private
 * fields are read through Game's get and num. It checks the rescue counts, the HUD bonus icon, the
 * player's starting point in level 2 and gadgetLevel rising from 3 to 4.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Game.*;

import org.junit.jupiter.api.Test;

class PlayLevelTest {
    static final int HUD = 0xF0A030;

    /**
     * BufferedImage.getRGB returns ARGB, so the alpha is masked off before comparing with HUD.
     */
    static int pixel(int x, int y) {
        return MicroEmu.screen().getRGB(x, y) & 0xFFFFFF;
    }

    static String[] items() throws Exception {
        return (String[]) get("items");
    }

    @Test
    void playsLevelZeroGoesOnAndUsesLevelOne() throws Exception {
        start();
        newGame();
        Requirement slot = screen().getCurrentSlot();
        Constants2 p = GameScreen2.player;
        assertEquals(0, GameScreen2.currentLevel);
        keys(49, 51);
        assertEquals(2, num("selectedOption"));
        MicroEmu.hold(LEFT, 1500);
        assertEquals(24, p.x);
        key(FIRE);
        assertEquals(21, subState());
        holdUntil(RIGHT, () -> p.x >= 222);
        // monkeysLeft is read before the rescue so that the drop by one can be checked.
        int left = slot.monkeysLeft;
        key(FIRE);
        waitSub(24);
        assertEquals(0, num("remaining"));
        assertEquals(left - 1, slot.monkeysLeft);
        assertEquals(1, slot.rescued[0]);
        assertEquals(GameScreen3.monkeyPairs[0], items()[0]);
        goOn();
        key(FIRE);
        waitSub(24);
        assertEquals(1, GameScreen2.currentLevel);
        assertEquals(3, slot.gadgetLevel);
        key(FIRE);
        waitSub(21);
        Constants2 q = GameScreen2.player;
        // The pixel at (228, 240) only takes the HUD colour once the bonus item is found, so it
        // must differ beforehand.
        assertNotEquals(HUD, pixel(228, 240));
        holdUntil(DOWN, () -> q.hasBonusItem);
        assertEquals(1, slot.bonusFound[1]);
        waitFor(() -> pixel(228, 240) == HUD, "bonus icon");
        holdUntil(UP, () -> q.y <= 72);
        holdUntil(RIGHT, () -> q.x >= 222);
        // Option 3 does not end the level: FIRE leaves 2 remaining. Option 2, chosen next, leads
        // to sub-state 24.
        key(51);
        assertEquals(3, num("selectedOption"));
        key(FIRE);
        assertEquals(2, num("remaining"));
        key(49);
        assertEquals(2, num("selectedOption"));
        key(FIRE);
        waitSub(24);
        assertEquals(GameScreen3.monkeyPairs[2], items()[0]);
        key(FIRE);
        waitSub(25);
        key(FIRE);
        waitSub(23);
        key(FIRE);
        waitSub(35);
        keys(DOWN, FIRE);
        waitSub(21);
        assertEquals(1, GameScreen2.currentLevel);
        assertEquals(1, num("remaining"));
        holdUntil(RIGHT, () -> q.x >= 300);
        // DOWN is held until the top-level state leaves 130, after which the level-2 checks run.
        holdUntil(DOWN, () -> state() != 130);
        waitSub(24);
        assertEquals(2, GameScreen2.currentLevel);
        assertEquals(1, slot.completedLevels[1]);
        assertEquals(328, GameScreen2.player.x);
        assertEquals(150, GameScreen2.player.y);
        assertEquals(4, slot.gadgetLevel);
    }
}
