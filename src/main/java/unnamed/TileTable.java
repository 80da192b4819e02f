/*
 * Holds static per-row byte records and per-row flag bytes that every instance shares. The
 * constructor loads the rows from a resource. resetFlags must allocate flags before setFlag or
 * restoreFlags are used, and saveFlags and restoreFlags move the flags through record 5 via
 * GameScreen3. findMonkeys collects the rows whose flag equals a level, and loads a TileMap3 layer
 * when none match.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class TileTable {

    private static byte[][] table;
    private static short count;
    private static byte[] flags;

    public TileTable(String path) {
        load(path);
    }

    private static void load(String path) {
        try {
            DataInputStream stream = new DataInputStream(DisplayHost.openResource(path));

            // The count byte is signed, so a value above 127 gives a negative size; the throw is
            // swallowed and table stays unset.
            count = (short) stream.readByte();
            table = new byte[count][10];

            for (int i = 0; i < count; i++) {
                // Nine bytes per row fill slots 2, 3, 4, 5, 7, 8, 0, 6 and 9 in that order, and
                // slot 1 gets the row index.
                table[i][2] = stream.readByte();
                table[i][3] = stream.readByte();
                table[i][4] = stream.readByte();
                table[i][5] = stream.readByte();
                table[i][7] = stream.readByte();
                table[i][8] = stream.readByte();
                // Values above 2 are lowered by one, so a stored 3 becomes 2 and a stored 4
                // becomes 3.
                if (table[i][8] > 2) {
                    table[i][8]--;
                }
                table[i][0] = stream.readByte();
                table[i][6] = stream.readByte();
                table[i][9] = stream.readByte();

                table[i][1] = (byte) i;
            }

            stream.close();
            System.gc();

        } catch (Exception e) {
        }
    }

    public static short monkeyCount() {
        return count;
    }

    public static byte[] getMonkeyData(int index) {
        return table[index];
    }

    /**
     * -1 marks a row as unset. This must run before setFlag or restoreFlags, since both index flags.
     */
    public static void resetFlags() {
        flags = new byte[count];
        for (int i = 0; i < count; i++) {
            flags[i] = -1;
        }
    }

    public static void setFlag(int monkey, int level) {
        flags[monkey] = (byte) level;
    }

    public static void restoreFlags() {

        byte[] data = null;
        DataInputStream dis;

        try {
            data = GameScreen3.readRecord(5);
        } catch (Exception ex) {
            return;
        }

        dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // A short record stops the loop quietly and leaves later rows at their earlier values;
            // a failed read returns before flags are touched.
            for (int i = 0; i < count; i++) {
                flags[i] = dis.readByte();
            }
        } catch (Exception e) {
        }
    }

    public static void saveFlags() {
        ByteArrayOutputStream baos;
        DataOutputStream dos;

        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);

        // Writes count bytes in row order, matching what restoreFlags reads back.
        for (int i = 0; i < count; i++) {
            try {
                dos.writeByte(flags[i]);
                dos.flush();
            } catch (Exception e) {
            }
        }

        try {
            GameScreen3.openRecordStore();
            GameScreen3.writeRecord(5, baos.toByteArray());
            GameScreen3.closeRecordStore();
        } catch (Exception e) {
            // Closing on failure as well keeps the store from staying open after a failed write.
            GameScreen3.closeRecordStore();
        }
    }

    /**
     * Returns the indexes whose flag equals level, one byte each. With none, it loads a fresh
     * layer for level, searches again and disposes that layer. The repeat stops once indexes are
     * found or the layer's loadedId equals level.
     */
    public final byte[] findMonkeys(int level, TileMap3 layer) {

        if (flags == null) {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        for (int i = 0; i < flags.length; i++) {
            if (flags[i] == level) {
                // write keeps the low eight bits of i, so each row index becomes one byte.
                baos.write(i);
            }
        }

        byte[] data = baos.toByteArray();

        if (data.length == 0 && (layer == null || layer.loadedId != level) ) {
            if (layer != null) {
                layer.dispose();
            }

            layer = new TileMap3(GameScreen3.screenWidth, GameScreen3.screenHeight);
            if (!layer.loadLayer(level, this)) {
                // A layer that cannot load makes the whole search return null rather than an empty
                // array.
                return null;
            }

            data = findMonkeys(level, layer);
            layer.dispose();
        }

        return data;
    }
}
