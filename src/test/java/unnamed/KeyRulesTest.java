/*
 * Drives GameScreen3's key state directly, with no game loop: keyPressed and keyReleased record
 * MIDP key codes, and each updateKeyEdges call turns them into the hit, held and clicked views
 * that the queries read. The tests check four rules: a press is an edge for one update only; a
 * held query is used up once per update; a release is reported one update after its press; and
 * each keypad code sets its own bit.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** GameScreen3's key rules, on a screen with no game loop running. */
class KeyRulesTest {
    GameScreen3 s;

    @BeforeEach
    void screen() throws Exception {
        // MicroEmu.init returns at once after its first call, so every test here shares one
        // emulator.
        MicroEmu.init(Collections.<String, String>emptyMap());
        s = new GameScreen3();
    }

    @Test
    void aPressIsSeenOnceAsAnEdge() {
        s.keyPressed(-5);
        s.updateKeyEdges();
        assertTrue(s.firePressed());
        s.updateKeyEdges();
        assertFalse(s.firePressed(), "still held, no new edge");
    }

    @Test
    void aHeldKeyKeepsReportingUntilReleased() {
        s.keyPressed(-1);
        s.updateKeyEdges();
        assertTrue(s.isUpHeld());
        assertFalse(s.isUpHeld(), "consumed for this update");
        s.updateKeyEdges();
        assertTrue(s.isUpHeld(), "next update");
        s.keyReleased(-1);
        // As the next test shows, a release takes effect one update later, so two updates pass
        // before the held state clears.
        s.updateKeyEdges();
        s.updateKeyEdges();
        assertFalse(s.isUpHeld());
    }

    @Test
    void aReleaseIsAnEdgeOnTheUpdateAfterThePress() {
        s.keyPressed(-7);
        s.keyReleased(-7);
        s.updateKeyEdges();
        assertTrue(s.rightSoftPressed());
        assertFalse(GameScreen3.isKeyClicked(18));
        s.updateKeyEdges();
        assertTrue(GameScreen3.isKeyClicked(18));
        s.updateKeyEdges();
        assertFalse(GameScreen3.isKeyClicked(18));
    }

    @Test
    void keypadKeysSetTheirOwnBits() {
        int[] codes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -6};
        int[] bits = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 17};
        for (int i = 0; i < codes.length; i++) {
            s.keyPressed(codes[i]);
            s.updateKeyEdges();
            // Bits 0 to 18 are all checked, so each code must set exactly its own bit and no
            // other.
            for (int b = 0; b < 19; b++) {
                assertEquals(b == bits[i], GameScreen3.isKeyHit(b), "key " + codes[i] + " bit " + b);
            }
            // A release followed by two updates clears the key before the next code is pressed, so
            // one code's bit cannot carry into the next code's check.
            s.keyReleased(codes[i]);
            s.updateKeyEdges();
            s.updateKeyEdges();
        }
        s.keyPressed(52);
        s.updateKeyEdges();
        assertTrue(s.leftPressed(), "4 is left");
    }
}
