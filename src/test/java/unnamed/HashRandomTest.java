/*
 * Tests HashRandom only by its outputs. Eight draws of next(32) and nextLong must not all be
 * equal. next(5) must stay in 0 to 31 and not always return 0. Generators created in different
 * clock milliseconds must give different first ints.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

class HashRandomTest {

    @Test
    void fullWidthValuesVary() {
        // The generator comes from CacheHolder.getRandom, so that path is covered too.
        HashRandom r = new CacheHolder().getRandom();
        Set<Long> longs = new HashSet<>();
        Set<Integer> ints = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            longs.add(r.nextLong());
            ints.add(r.next(32));
        }
        assertTrue(longs.size() > 1 && ints.size() > 1, "next(32) and nextLong must not be constant");
    }

    @Test
    void nextMasksToTheRequestedBits() {
        HashRandom r = new HashRandom();
        int seen = 0;
        for (int i = 0; i < 64; i++) {
            int v = r.next(5);
            assertTrue(v >= 0 && v < 32);
            // Each result sets its own bit, so seen equals 1 only if all 64 draws returned 0.
            seen |= 1 << v;
        }
        assertNotEquals(1, seen, "next(5) must not be stuck at 0");
    }

    /** The seed is the clock, so two generators differ only when made in different milliseconds. */
    @Test
    void generatorsFromDifferentMillisecondsDiffer() {
        HashRandom a = new HashRandom();
        long t = System.currentTimeMillis();
        while (System.currentTimeMillis() == t) Thread.yield();
        HashRandom b = new HashRandom();
        assertNotEquals(a.nextInt(), b.nextInt());
    }
}
