package unnamed;

import java.util.Random;

// calculate a hash of input, assume it to be random
public final class HashRandom extends Random {
    
    /**
     * Bumped after each refill and after each call, so no two digest inputs repeat the same
     * counter.
     */
    private long counter = 1L;
    private Sha1Digest hashEngine;
    private byte[] block;
    private byte[] intBuffer;
    private byte[] longBuffer;

    static {
        new HashRandom();
    }

    public HashRandom() {
        // Random's constructor calls setSeed(0L) while hashEngine is still null; the clock seed is
        // added below.
        super(0L);
        
        hashEngine = new Sha1Digest();
        
        intBuffer = new byte[4];
        longBuffer = new byte[8];
        block = new byte[20];

        setSeed(System.currentTimeMillis());
    }

    /**
     * The first 20 bytes come straight from the pending digest; each further 20 hash the counter
     * plus the previous block.
     */
    private void fillRandomBytes(byte[] buff) {
        
        int pos = 0;
        hashEngine.digest(block, 0); // fills in the 'block' buffer
        for (int i = 0; i != buff.length; i++) {
            
            if (pos == block.length) {
                
                // outputted all SHA1 bytes, refill buffer
                byte[] counterBytes = longToBytes(counter++);
                hashEngine.update(counterBytes, 0, counterBytes.length);
                hashEngine.update(block, 0, block.length);
                hashEngine.digest(block, 0); // fills in the 'block' buffer
                pos = 0;
            }
            
            // otherwise: output next SHA1 byte
            buff[i] = block[pos++];
        }
        
        // feed counter and last block back into the digest for the next call
        byte[] counterBytes = longToBytes(counter++);
        hashEngine.update(counterBytes, 0, counterBytes.length);
        hashEngine.update(block, 0, block.length);
    }

    /**
     * Appends to the pending digest input instead of replacing state, so equal seeds never give
     * equal sequences.
     */
    public final void setSeed(long seed) {
        
        if (seed == 0L) // super(0L) calls this before the digest exists
            return;
        
        byte[] seedBytes = longToBytes(seed);
        hashEngine.update(seedBytes, 0, seedBytes.length);
    }

    public final int nextInt() {
        
        fillRandomBytes(intBuffer);
        int ret = 0;
        
        // most significant byte first
        for (int i = 0; i < 4; i++) {
            ret = (ret << 8) + (intBuffer[i] & 0xFF);
        }
        
        return ret;
    }

    protected final int next(int bits) {
        // Rounds up to whole bytes, e.g. bits 31 reads 4 bytes and keeps the low 31 bits.
        int byteCount = (bits + 7) / 8;
        byte[] buff = new byte[byteCount];
        
        fillRandomBytes(buff);
        int ret = 0;
        
        // most significant byte first
        for (int i = 0; i < byteCount; i++) {
            ret = (ret << 8) + (buff[i] & 0xFF);
        }

        return bits == 32 ? ret : ret & ((1 << bits) - 1);
    }
    
    /**
     * Least significant byte first; returns the shared longBuffer, so each call overwrites the
     * last result.
     */
    private byte[] longToBytes(long lng) {
        
        for (int i = 0; i != 8; i++) {
            longBuffer[i] = (byte) lng;
            lng >>>= 8;
        }
        
        return longBuffer;
    }
}
