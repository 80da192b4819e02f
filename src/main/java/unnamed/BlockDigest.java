package unnamed;

/**
 * Buffers input into 4-byte words and tracks the byte count for padding.
 */
public abstract class BlockDigest {
   
   private byte[] buffer;
   private int bufferPos;
   private long byteCount;

   protected BlockDigest() {
      buffer = new byte[4];
      bufferPos = 0;
   }

   // process one 4-byte word of input
   protected abstract void processBlock(byte[] input, int ibpos);

   // finish processing after the length has been written
   protected abstract void transform();

   // write out bit length
   protected abstract void writeLength(long byteCount);
   
   // update with single byte => might invoke processBlock(...)
   private void addByte(byte bt) {
      
      buffer[bufferPos++] = bt;
      if (bufferPos == buffer.length) {
         processBlock(buffer, 0);
         bufferPos = 0;
      }
      
      byteCount++;
   }

   public final void update(byte[] inBuff, int offset, int len) {

      // fill up our internal buffer
      while (bufferPos != 0 && len > 0) {
         addByte(inBuff[offset]);
         offset++;
         len--;
      }

      // process whole words directly from the input
      while (len > buffer.length) {
         processBlock(inBuff, offset);
         offset += buffer.length;
         len -= buffer.length;
         byteCount += buffer.length;
      }

      // re-fill internal buffer again...
      while (len > 0) {
         addByte(inBuff[offset]);
         offset++;
         len--;
      }
   }

   public final void finish() {

      // Taken before padding, because the 0x80 and zero bytes also raise byteCount. E.g. 5 bytes
      // give 40 bits.
      long bitLength = byteCount << 3;
      addByte((byte) 0x80);

      // pad with zeros up to the word boundary
      while (bufferPos != 0) {
         addByte((byte) 0x00);
      }

      writeLength(bitLength);

      transform();
   }

   /**
    * Clears only this class's buffer and count; subclass state is left to overrides.
    */
   public void reset() {
      
      byteCount = 0;
      bufferPos = 0;

      for (int i = 0; i < buffer.length; i++) {
         buffer[i] = 0;
      }
   }
}
