/*
 * Processes raw data block by block with a key unpacked once into four ints; processBlocks hands
 * each block, with the stored round count and mode, to RoundCipher.
 */
package TelmeTec;

class CtrCipherStream extends BlockCipherStream {

  private int[] key = new int[4];
  private int rounds = 32;
  private int mode = 0;

  CtrCipherStream(byte[] key, byte[] rawData, 
          int offset, int length, int numRounds, int mode) {

    super(rawData, 8, 8, offset, length);
    RoundCipher.unpackKey(key, this.key);
    this.rounds = numRounds;
    this.mode = mode;

    canEncrypt = true;
    canDecrypt = true;
  }

  @Override
  protected void processBlocks() throws Exception {
    // Operations 4 and 3 take the decrypt path; every other operation value encrypts.
    if (operation == 4 || operation == 3) {
      RoundCipher.decrypt(block, key, rounds, mode);
    } else {
      RoundCipher.encrypt(block, key, rounds, mode);
    }
  }
}
