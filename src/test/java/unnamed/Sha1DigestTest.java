/*
 * Checks Sha1Digest against the platform's SHA-1 for message lengths around the 64-byte block
 * edge. Each message is fed whole, then in pieces of 1 to 7 bytes with the second digest written
 * at offset 4. One instance is reused throughout, so each digest call must leave it ready for the
 * next message.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.security.MessageDigest;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class Sha1DigestTest {

    /** Whole, in pieces of 1..7 bytes, and written at offset 4; one instance hashes all messages. */
    @Test
    void matchesJavaSha1() throws Exception {
        Sha1Digest sha = new Sha1Digest();
        // 55 and 56 straddle the padding edge: 55 bytes leave room for the length in one block,
        // while 56 bytes need a second block.
        for (int n : new int[] {0, 3, 55, 56, 64, 100}) {
            byte[] in = new byte[n];
            for (int i = 0; i < n; i++) in[i] = (byte) (i * 37 + 200);
            byte[] want = MessageDigest.getInstance("SHA-1").digest(in);

            byte[] whole = new byte[20];
            sha.update(in, 0, n);
            assertEquals(20, sha.digest(whole, 0));
            assertArrayEquals(want, whole, "whole " + n);

            // k cycles through 1 to 7, so 100 bytes are fed as pieces of 1, 2, …, 7, 1, 2, and so
            // on. The last piece is cut to whatever remains.
            for (int pos = 0, k = 1; pos < n; pos += k, k = k % 7 + 1) sha.update(in, pos, Math.min(k, n - pos));
            byte[] at4 = new byte[24];
            sha.digest(at4, 4);
            // The first four bytes must stay zero, so digest writes only from the given offset
            // onward.
            assertArrayEquals(new byte[4], Arrays.copyOf(at4, 4), "bytes before the offset " + n);
            assertArrayEquals(want, Arrays.copyOfRange(at4, 4, 24), "pieces at offset 4 " + n);
        }
    }
}
