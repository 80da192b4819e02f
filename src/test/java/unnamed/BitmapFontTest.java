/*
 * Loads the small font strip once under a started DisplayHost, then checks two things. Widths must
 * add up glyph by glyph plus the spacing, and truncate must keep only whole characters. A glyph
 * anchored at its bottom-left corner must leave ink only inside its own cell.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** BitmapFont over the game's font strip. */
class BitmapFontTest {
    static BitmapFont font;

    @BeforeAll
    static void load() throws Exception {
        MicroEmu.init(Collections.<String, String>emptyMap());
        MIDletBridge.setThreadMIDletContext(null);
        new DisplayHost();    // a current MIDlet, whose class loads the resources
        // With null styles the font has one image, the plain strip.
        font = new BitmapFont(null);
        font.load("/font_s.png", "/font_s.bin");
        font.setSpacing(1);
    }

    @Test
    void widthsAddGlyphsAndSpacing() {
        int a = font.charWidth('A');
        assertTrue(a > 0);
        // Spacing 1 is added after every character, the last included: width('A') + width('B') +
        // 2.
        assertEquals(a + font.charWidth('B') + 2, font.stringWidth("AB"));
        // Two As use 2(a+1); a third would reach 3a+3, one more than the limit 3a+2, so truncate
        // stops after two.
        assertEquals("AA", font.truncate("AAAA", 2 * (a + 1) + a));
    }

    @Test
    void aDrawnStringLandsInItsCellsOnly() {
        Image image = Image.createImage(40, 20);
        Graphics g = image.getGraphics();
        // The default colour is black, so the whole image starts with RGB 0 and any non-zero pixel
        // is glyph ink.
        g.fillRect(0, 0, 40, 20);
        // BOTTOM moves y up by the font height, so the cell spans rows 20-height to 19 and columns
        // 10 to 10+w-1.
        font.drawString(g, "W", 10, 20, Graphics.BOTTOM | Graphics.LEFT);
        int[] rgb = new int[40 * 20];
        image.getRGB(rgb, 0, 40, 0, 0, 40, 20);
        int w = font.charWidth('W');
        int top = 20 - font.getHeight();
        boolean inked = false;
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 40; x++) {
                boolean blank = (rgb[y * 40 + x] & 0xFFFFFF) == 0;
                if (x < 10 || x >= 10 + w || y < top) assertTrue(blank, x + "," + y);
                else inked |= !blank;
            }
        }
        assertTrue(inked);
    }
}
