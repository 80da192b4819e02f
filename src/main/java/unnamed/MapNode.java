/*
 * Nodes with a position and a flag, linked through the shared links table; getNext follows a
 * node's first link into all, and getPrevious scans all for the first node whose next is this one.
 */
package unnamed;

public final class MapNode {

    public short x;
    public short y;
    public boolean flagged;

    short linkIndex;
    byte linkCount;

    public static MapNode[] all;

    static MapNode[] slots;
    static int count;
    static short lastIndex;
    static short[] links;

    public final MapNode getNext() {
        if (linkCount < 1) {
            return null;
        }
        return all[links[linkIndex]];
    }

    public final MapNode getPrevious() {
        int i = 0;
        while (i < all.length) {
            if (all[i].getNext() != this) {
                ++i;
                continue;
            }
            return all[i];
        }
        return null;
    }
}
