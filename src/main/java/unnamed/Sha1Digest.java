/*
 * Computes SHA-1 over input that BlockDigest feeds in four-byte steps. processBlock packs each
 * step into one big-endian word and runs transform once 16 words are filled. writeLength puts the
 * 64-bit message length into words 14 and 15. digest calls finish, writes the five state words as
 * 20 bytes and resets, so the object can be reused.
 */
package unnamed;

public final class Sha1Digest extends BlockDigest {

    private int h0, h1, h2, h3, h4;

    private int[] words = new int[80];

    private int wordIndex;

    public Sha1Digest() {
        reset();
    }

    protected final void processBlock(byte[] block, int offset) {
        // Example: the bytes 0x61, 0x62, 0x63, 0x80 give the word 0x61626380.
        words[wordIndex++] = (block[offset] & 0xff) << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;

        if (wordIndex == 16) {
            transform();
        }
    }

    private static void writeInt(int i, byte[] output, int outOffset) {
        // The cast to byte keeps only the low eight bits, so the arithmetic shift on the top byte
        // still gives the right value.
        output[outOffset] = (byte) (i >> 24);
        output[outOffset + 1] = (byte) (i >>> 16);
        output[outOffset + 2] = (byte) (i >>> 8);
        output[outOffset + 3] = (byte) i;
    }

    protected final void writeLength(long len) {
        // With 15 words filled, word 14 is already taken and the length no longer fits, so the
        // current block is processed first and the length goes into a cleared block.
        if (wordIndex > 14) {
            transform();
        }

        words[14] = (int) (len >>> 32);
        words[15] = (int) (len);
    }

    public final int digest(byte[] output, int outOffset) {
        finish();

        writeInt(h0, output, outOffset);
        writeInt(h1, output, outOffset + 4);
        writeInt(h2, output, outOffset + 8);
        writeInt(h3, output, outOffset + 12);
        writeInt(h4, output, outOffset + 16);

        reset();

        return 20;
    }

    public final void reset() {
        super.reset();

        /* SHA-1 initialization constants */
        h0 = 0x67452301;
        h1 = 0xefcdab89;
        h2 = 0x98badcfe;
        h3 = 0x10325476;
        h4 = 0xc3d2e1f0;

        wordIndex = 0;
        for (int i = 0; i != words.length; i++) {
            words[i] = 0;
        }
    }

    private static int rotateLeft(int x, int n) {
        return ((x) << (n)) | ((x) >>> (32 - (n)));
    }

    protected final void transform() {
        // Expands the 16 input words into 80; each new word is the XOR of four earlier words,
        // rotated left by one bit.
        for (int i = 16; i <= 79; ++i) {
            words[i] = rotateLeft(words[i - 3] ^ words[i - 8]
                    ^ words[i - 14] ^ words[i - 16], 1);
        }

        int A = h0;
        int B = h1;
        int C = h2;
        int D = h3;
        int E = h4;
        int t;

        /*  the 80 basic operations  */
        for (int i = 0; i <= 19; ++i) {
            t = rotateLeft(A, 5) + (B & C | ~B & D) + E + words[i] + 0x5a827999;
            E = D;
            D = C;
            C = rotateLeft(B, 30);
            B = A;
            A = t;
        }

        for (int i = 20; i <= 39; ++i) {
            t = rotateLeft(A, 5) + (B ^ C ^ D) + E + words[i] + 0x6ed9eba1;
            E = D;
            D = C;
            C = rotateLeft(B, 30);
            B = A;
            A = t;
        }

        for (int i = 40; i <= 59; ++i) {
            t = rotateLeft(A, 5) + (B & C | B & D | C & D) + E + words[i]
                    + 0x8f1bbcdc;
            E = D;
            D = C;
            C = rotateLeft(B, 30);
            B = A;
            A = t;
        }

        for (int i = 60; i <= 79; ++i) {
            t = rotateLeft(A, 5) + (B ^ C ^ D) + E + words[i] + 0xca62c1d6;
            E = D;
            D = C;
            C = rotateLeft(B, 30);
            B = A;
            A = t;
        }

        // Adds this block's result into the chaining state, then clears the words so the next
        // block starts again from index 0.
        h0 += A;
        h1 += B;
        h2 += C;
        h3 += D;
        h4 += E;

        wordIndex = 0;
        for (int i = 0; i != words.length; i++) {
            words[i] = 0;
        }
    }
}
