/*
 * A block cipher whose constructor expands the raw key into a four-int state once, then passes
 * each block with that state to KeyStreamEngine.transform.
 */
package TelmeTec;

class KeyStreamCipher extends BlockCipherBase {
  private int[] keyState = new int[4];

  KeyStreamCipher(byte[] raw, byte[] decrypted, int compressed, int size) {
    super(decrypted, decrypted.length, decrypted.length, compressed, size);
    KeyStreamEngine.expandKey(raw, keyState);
    initialized = true;
    keyLoaded = true;
  }

  @Override
  protected void processBlock() throws Exception {
    KeyStreamEngine.transform(block, keyState);
  }
}
