import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder binary resources into the folder given as the only argument:
 * java -Djava.awt.headless=true tools/MakePlaceholders.java src/main/resources
 * All pictures are flat colours, except the font strip, which is rendered from DejaVu Sans.
 */
public class MakePlaceholders {

    static final int PLAYER = 0, HAZARD = 1, MONKEY = 2, DOOR = 14, BONUS = 15;
    static File dir;

    public static void main(String[] args) throws Exception {
        dir = new File(args[0]);
        dir.mkdirs();

        // slot 26, the menu cursor, stands out from the panels; slots 27 and 28, the strip under
        // the keyboard, are tall enough for the name typed there
        pack("menu.bin", 40, 0x80502A, new int[] {26, 16, 16, 0xFFD700}, new int[] {27, 16, 34, 0x80502A},
                new int[] {28, 16, 34, 0x80502A});
        pack("menu_bg.bin", 11, 0x70B0E0);
        pack("icons.bin", 13, 0xE07070);
        pack("monkeybook.bin", 5, 0x8B5A2B);
        pack("cutscenes.bin", 20, 0xA0D070);
        pack("worldselection.bin", 9, 0x50A050);
        pack("gadgets.bin", 7, 0xB070D0);
        // the HUD: banana counter 0, gadget box 4, soft key button 9, arrow strip 10, badge 13
        pack("game.bin", 14, 0xF0A030, new int[] {0, 70, 24, 0xF0A030}, new int[] {4, 66, 36, 0xF0A030},
                new int[] {9, 40, 18, 0xF0A030}, new int[] {10, 108, 27, 0xF0A030}, new int[] {13, 52, 20, 0xF0A030});
        pack("special.bin", 2, 0x4060A0);

        write("logo1.png", png(64, 32, 0x40A040));
        write("sony.png", png(64, 32, 0x202020));

        for (int w = 0; w < 6; w++) {
            BufferedImage tiles = new BufferedImage(72, 24, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = tiles.createGraphics();
            g.setColor(new Color(0x90D070));
            g.fillRect(0, 0, 24, 24);
            g.setColor(new Color(0x605040));
            g.fillRect(24, 0, 24, 24);
            g.setColor(new Color(0x4080C0));
            g.fillRect(48, 0, 24, 24);
            g.dispose();
            write("tiles" + w + ".png", encode(tiles));
        }

        font();
        monkeys();
        levels();
        sprites();

        // The smallest standard MIDI file: one track holding only its end.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        String[] tracks = {"title", "l1", "l5", "j1"};
        for (String t : tracks) {
            write(t + ".mid", midi);
        }
    }

    /**
     * An image pack: int count, then per image int length and the PNG. Images are 16x16 in rgb,
     * except the slots given as {index, width, height, colour}.
     */
    static void pack(String name, int count, int rgb, int[]... slots) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            byte[] p = png(16, 16, rgb);
            for (int[] slot : slots) {
                if (slot[0] == i) {
                    p = png(slot[1], slot[2], slot[3]);
                }
            }
            out.writeInt(p.length);
            out.write(p);
        }
        write(name, bytes.toByteArray());
    }

    /** Characters 32..126 in one row, white on transparent, without anti-aliasing. */
    static void font() throws Exception {
        Font f = Font.createFont(Font.TRUETYPE_FONT,
                new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")).deriveFont(11f);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(f);
        StringBuilder chars = new StringBuilder();
        int total = 0;
        for (char c = 32; c <= 126; c++) {
            chars.append(c);
            total += fm.charWidth(c);
        }
        BufferedImage strip = new BufferedImage(total, fm.getAscent() + fm.getDescent(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = strip.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(f);
        g.setColor(Color.WHITE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(chars.toString());
        int x = 0;
        for (int i = 0; i < chars.length(); i++) {
            int w = fm.charWidth(chars.charAt(i));
            g.setClip(x, 0, w, strip.getHeight());
            g.drawString(chars.substring(i, i + 1), x, fm.getAscent());
            out.writeByte(w);
            x += w;
        }
        g.dispose();
        write("font_s.png", encode(strip));
        write("font_s.bin", bytes.toByteArray());
    }

    /**
     * 97 rows: row r stands in flat level r, row 25 walks in level 1, and rows 26 to 96 are the
     * 71 that no level places (the slot panel's total and book rule 6 leave them out).
     */
    static void monkeys() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(97);
        for (int r = 0; r < 97; r++) {
            // file bytes f0..f8; f2 = 1 walks, f8 is the book picture
            bytes.write(new byte[] {0, 0, (byte) (r == 25 ? 1 : 0), 0, 0, 0, 0, 0, (byte) (r % 5)});
        }
        write("mb.bin", bytes.toByteArray());
    }

    static void levels() throws IOException {
        for (int id = 0; id < 25; id++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // 16x16 tiles: tile 2 (solid) on the border, tile 1 (passable) inside
            out.write(new byte[3]);
            out.writeShort(16);
            out.writeShort(16);
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    out.writeByte(x == 0 || y == 0 || x == 15 || y == 15 ? 2 : 1);
                }
            }
            out.write(new byte[] {0, 0, 0});
            out.write(new byte[] {0, 1, 2, 4});
            out.write(new byte[] {0, 1, 2, (byte) 0xFF});
            out.writeShort(0);
            write("b" + id, bytes.toByteArray());

            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeByte(0);
            out.writeShort(0);
            if (id == 1) {
                // walking monkey path (120,192) -> (264,192) -> (264,288)
                out.writeShort(2);
                out.writeShort(3);
                node(out, 120, 192, 1);
                node(out, 264, 192, 2);
                node(out, 264, 288, -1);
            } else {
                out.writeShort(0);
                out.writeShort(0);
            }
            out.writeShort(0);
            out.writeShort(id == 1 ? 6 : id == 2 ? 3 : 2);
            sprite(out, PLAYER, 72, 72, -1);
            sprite(out, MONKEY, 240, 72, id + 1);
            if (id == 1) {
                sprite(out, MONKEY, 120, 192, 26);
                sprite(out, DOOR, 312, 120, 2);
                sprite(out, BONUS, 72, 312, -1);
                sprite(out, HAZARD, 168, 264, -1);
            }
            if (id == 2) {
                // the player arrives beside the door it came through
                sprite(out, DOOR, 312, 120, 1);
            }
            write("l" + id, bytes.toByteArray());
        }
        write("l25", new byte[0]);
    }

    static void node(DataOutputStream out, int x, int y, int next) throws IOException {
        out.writeInt(x << 12 | y);
        out.writeShort(next < 0 ? 0 : 1);
        if (next >= 0) {
            out.writeShort(next);
        }
    }

    /** Attributes 6 x, 7 y and, when param >= 0, 9 speedFactor. */
    static void sprite(DataOutputStream out, int kind, int x, int y, int param) throws IOException {
        out.writeByte(kind);
        out.writeShort(param < 0 ? 2 : 3);
        out.writeByte(6);
        out.writeShort(x);
        out.writeByte(7);
        out.writeShort(y);
        if (param >= 0) {
            out.writeByte(9);
            out.writeByte(param);
        }
    }

    /**
     * 5 images (player, monkey, door, bonus, hazard), one frame-table entry each, and 28
     * definitions of one 16x16 frame and 22 sequences. Definitions 2, 14, 15 and 1 use their own
     * image, the rest the player's.
     */
    static void sprites() throws IOException {
        int[] colours = {0x3050E0, 0x8B5A2B, 0x808080, 0xFFD700, 0xE02020};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(5);
        out.writeShort(5);
        out.writeShort(5);
        for (int i = 0; i < 5; i++) {
            out.writeShort(1);
            out.writeByte(i);
            out.write(new byte[] {0, 0, 16, 16});

            ByteArrayOutputStream image = new ByteArrayOutputStream();
            DataOutputStream s = new DataOutputStream(image);
            byte[] p = png(16, 16, colours[i]);
            s.writeByte(0);
            s.writeShort(p.length);
            s.write(p);
            write("s" + i, image.toByteArray());
        }
        out.writeShort(28);
        for (int d = 0; d < 28; d++) {
            int entry = d == MONKEY ? 1 : d == DOOR ? 2 : d == BONUS ? 3 : d == HAZARD ? 4 : 0;
            out.writeShort(0);
            out.writeShort(0);
            out.writeLong(0);
            out.writeShort(1);
            out.writeShort(1);
            out.write(new byte[] {1, -8, -16, 8, 0, -8, -16});
            out.writeShort(entry);
            out.writeShort(22);
            for (int q = 0; q < 22; q++) {
                // one step of type 4, looping forever: duration 10, frame 0
                out.writeShort(1);
                out.write(new byte[] {4, 0, 0});
                out.writeShort(10);
                out.writeShort(0);
            }
        }
        write("sprites.bin", bytes.toByteArray());
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return encode(image);
    }

    static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }
}
