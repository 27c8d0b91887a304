/*
 * Computes a Keccak sponge hash. Input bytes are buffered into blocks, and each full block is
 * XORed into a 5x5 array of 64-bit lanes and then mixed by 24 rounds of the permutation.
 * finalizeDigest() pads the tail and reads the output from the lanes. The defaults give a 512-bit
 * output with a 72-byte block. update() and finalizeDigest() share the lane array, buffer and
 * buffer position, which reset() clears; setVersion() changes only the padding byte used at the
 * end.
 */
package TelmeTec;

public class Keccak extends DigestBase {
   public static final long[] ROUND_CONSTANTS = new long[]{1L, 32898L, -9223372036854742902L, -9223372034707259392L, 32907L, 2147483649L, -9223372034707259263L, -9223372036854743031L, 138L, 136L, 2147516425L, 2147483658L, 2147516555L, -9223372036854775669L, -9223372036854742903L, -9223372036854743037L, -9223372036854743038L, -9223372036854775680L, 32778L, -9223372034707292150L, -9223372034707259263L, -9223372036854742912L, 2147483649L, -9223372034707259384L};
   public static final long[][] ROTATION_OFFSETS = new long[][]{{0L, 36L, 3L, 41L, 18L}, {1L, 44L, 10L, 45L, 2L}, {62L, 6L, 43L, 15L, 61L}, {28L, 55L, 25L, 21L, 56L}, {27L, 20L, 39L, 8L, 14L}};
   /**
    * Indexed state[x][y]; lane number x + 5y is the order in which block words are absorbed and
    * output bytes are read.
    */
   protected long[][] state = (long[][])null;
   /**
    * Holds the partial block; update() uses only its first blockSize bytes.
    */
   protected byte[] buffer = null;
   protected int bufferPos = 0;
   /**
    * Bytes absorbed per permutation call; 72 bytes fill 9 lanes.
    */
   protected int blockSize;
   protected int version;

   public Keccak() {
      // Counted in bits, since finalizeDigest() divides it by 8 to get the output length in bytes.
      this.hashSize = 512;
      this.blockSize = 72;
      this.version = 1;

      try {
         this.reset();
      } catch (Exception e) {
      }

   }

   /**
    * Accepts only 1 or 2. The version is read only by pad(), so it can be set at any time before
    * the digest is finished.
    */
   public void setVersion(int value) {
      if (value != 1 && value != 2) {
         throw new DigestParameterException("Invalid version.");
      } else {
         this.version = value;
      }
   }

   /**
    * Copies lane values one by one into the target's own arrays, so later updates to either object
    * leave the other unchanged. The target's buffer must be at least as long as this one.
    */
   protected void copyStateTo(Keccak target) {
      int y;
      for(int x = 0; x < 5; ++x) {
         for(y = 0; y < 5; ++y) {
            target.state[x][y] = this.state[x][y];
         }
      }

      System.arraycopy(this.buffer, 0, target.buffer, 0, this.buffer.length);
      target.bufferPos = this.bufferPos;
      target.blockSize = this.blockSize;
      target.hashSize = this.hashSize;
      target.version = this.version;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      // The new instance already holds fresh arrays from its reset(), which copyStateTo() then
      // overwrites.
      Keccak copy = new Keccak();
      this.copyStateTo(copy);
      return copy;
   }

   /**
    * Absorbs the padded tail, then reads lanes in the same x + 5y order absorbBlocks() uses, each
    * lane low byte first. With the defaults, eight full lanes give the 64 output bytes and the
    * ninth lane adds nothing.
    */
   @Override
   protected byte[] finalizeDigest() {
      this.absorbBlocks(this.pad(this.buffer, this.bufferPos), this.blockSize);
      this.hashValue = new byte[this.hashSize / 8];
      int pos = 0;

      for(int y = 0; y < 5; ++y) {
         for(int x = 0; x < 5; ++x) {
            if (x + 5 * y < this.blockSize / 8) {
               long lane = this.state[x][y];

               // b counts bytes within the lane, while pos also stops the loop once the output is
               // full.
               for(int b = 0; b < 8 && pos < this.hashSize / 8; ++pos) {
                  this.hashValue[pos] = (byte)((int)lane);
                  lane >>= 8;
                  ++b;
               }
            }
         }
      }

      return this.hashValue;
   }

   /**
    * Buffers input until a full block exists. Example with a 72-byte block, 50 bytes buffered and
    * 100 new bytes: 22 bytes complete the buffer, which is absorbed; the next 72 are absorbed
    * directly; the last 6 stay in the buffer.
    */
   @Override
   protected void update(byte[] data, int offset, int size) {
      if (data == null) {
         throw new NullInputException("data");
      } else {
         byte[] blocks;
         // Strictly less: input that exactly fills the buffer takes the else branch and is
         // absorbed at once, leaving the buffer empty.
         if (size < this.blockSize - this.bufferPos) {
            System.arraycopy(data, offset, this.buffer, this.bufferPos, size);
            this.bufferPos += size;
         } else {
            int filled = 0;
            if (this.bufferPos > 0) {
               filled = this.blockSize - this.bufferPos;
               System.arraycopy(data, offset, this.buffer, this.bufferPos, filled);
               this.absorbBlocks(this.buffer, this.blockSize);
            }

            if (size - filled >= this.blockSize) {
               blocks = new byte[size - filled - (size - filled) % this.blockSize];
               System.arraycopy(data, offset + filled, blocks, 0, blocks.length);
               this.absorbBlocks(blocks, blocks.length);
            }

            // filled is 0 when the buffer started empty, so this keeps exactly the bytes past the
            // last whole block.
            this.bufferPos = (size - filled) % this.blockSize;
            if (this.bufferPos > 0) {
               System.arraycopy(data, offset + size - this.bufferPos, this.buffer, 0, this.bufferPos);
            }

         }
      }
   }

   @Override
   public void reset() throws ResetException {
      this.bufferPos = 0;
      this.state = new long[5][];

      for(int i = 0; i < this.state.length; ++i) {
         this.state[i] = new long[5];
      }

      this.buffer = new byte[144];
   }

   private byte[] pad(byte[] data, int length) {
      // Rounds up to the next block boundary and always adds at least one byte: a length of 10
      // gives 72, and a length of 0 gives a block made only of padding.
      int paddedLength = length + this.blockSize - length % this.blockSize;
      byte[] padded = new byte[paddedLength];
      System.arraycopy(data, 0, padded, 0, length);
      // When only one byte remains, the start and end padding bits share it: 0x01 | 0x80 = 0x81,
      // or 0x06 | 0x80 = 0x86 for version 2.
      if (length % this.blockSize > this.blockSize - 2) {
         padded[length] = (byte)(this.version == 2 ? -122 : -127);
      } else {
         if (this.version == 2) {
            padded[length] = 6;
         } else {
            padded[length] = 1;
         }

         padded[paddedLength - 1] = -128;
      }

      return padded;
   }

   /**
    * Requires a whole number of blocks; each block's words go into lanes 0 to blockSize/8 - 1
    * before one permutation call.
    */
   private void absorbBlocks(byte[] data, int length) {
      if (length % this.blockSize != 0) {
         throw new DigestParameterException("The message size must be an integral multiple of the block size.");
      } else {
         int lanesPerBlock = this.blockSize / 8;

         for(int block = 0; block < length / this.blockSize; ++block) {
            for(int y = 0; y < 5; ++y) {
               for(int x = 0; x < 5; ++x) {
                  if (x + 5 * y < lanesPerBlock) {
                     // Word x + 5y of the current block, read little-endian.
                     this.state[x][y] ^= readLong(data, (x + block * lanesPerBlock + 5 * y) * 8);
                  }
               }
            }

            keccakF(this.state);
         }

      }
   }

   /**
    * Little-endian: the byte at offset supplies the lowest 8 bits.
    */
   private static long readLong(byte[] buf, int offset) {
      return ((long)buf[offset + 7] & 255L) << 56 | ((long)buf[offset + 6] & 255L) << 48 | ((long)buf[offset + 5] & 255L) << 40 | ((long)buf[offset + 4] & 255L) << 32 | ((long)buf[offset + 3] & 255L) << 24 | ((long)buf[offset + 2] & 255L) << 16 | ((long)buf[offset + 1] & 255L) << 8 | (long)buf[offset] & 255L;
   }

   private static void keccakF(long[][] state) {
      for(int round = 0; round < 24; ++round) {
         keccakRound(state, ROUND_CONSTANTS[round]);
      }

   }

   /**
    * One round applies, in order, the column-parity mix, the lane rotations with repositioning,
    * the nonlinear row step and the round constant on lane [0][0].
    */
   private static void keccakRound(long[][] state, long roundConstant) {
      long[] columnParity = new long[5];
      long[] theta = new long[5];
      long[][] rotated = new long[5][];

      int x;
      for(x = 0; x < 5; ++x) {
         rotated[x] = new long[5];
      }

      for(x = 0; x < 5; ++x) {
         columnParity[x] = state[x][0] ^ state[x][1] ^ state[x][2] ^ state[x][3] ^ state[x][4];
      }

      for(x = 0; x < 5; ++x) {
         // (x + 4) % 5 is x - 1 without going negative; the second term rotates the parity of
         // column x + 1 left by one bit.
         theta[x] = columnParity[(x + 4) % 5] ^ (columnParity[(x + 1) % 5] << 1 | columnParity[(x + 1) % 5] >>> 63);
      }

      for(x = 0; x < 5; ++x) {
         for(int y = 0; y < 5; ++y) {
            state[x][y] ^= theta[x];
         }
      }

      for(x = 0; x < 5; ++x) {
         for(int y = 0; y < 5; ++y) {
            // Rotates each lane by its table offset and moves it to position (y, 2x + 3y mod 5).
            // For an offset of 0, Java takes the shift by 64 modulo 64, so the lane stays
            // unchanged.
            rotated[y][mod(2 * x + 3 * y, 5)] = state[x][y] << (int)ROTATION_OFFSETS[x][y] | state[x][y] >>> 64 - (int)ROTATION_OFFSETS[x][y];
         }
      }

      for(x = 0; x < 5; ++x) {
         for(int y = 0; y < 5; ++y) {
            // & binds tighter than ^, so each lane becomes a ^ (~b & c), with b and c the next two
            // lanes in its row.
            state[x][y] = rotated[x][y] ^ ~rotated[mod(x + 1, 5)][y] & rotated[mod(x + 2, 5)][y];
         }
      }

      state[0][0] ^= roundConstant;
   }

   /**
    * Returns a value in [0, modulus) even for a negative value, where Java's % would give a
    * negative result: mod(-1, 5) is 4.
    */
   private static int mod(int value, int modulus) {
      if (modulus < 0) {
         return mod(-value, -modulus);
      } else {
         int result = value % modulus;
         if (result < 0) {
            result += modulus;
         }

         return result;
      }
   }
}
