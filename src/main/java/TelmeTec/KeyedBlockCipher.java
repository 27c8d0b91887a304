package TelmeTec;

/**
 * An 8-byte block cipher whose round count the caller chooses. XteaCipher does the block work.
 */
class KeyedBlockCipher extends BlockCipherBase {
  //Private fields
  private int [] subkeys = new int[4];
  private int rounds = 32;  


  //--------------------
  //KeyedBlockCipher Constructor
  //Parameters:
  //  key: key value
  //  iv: initialisation vector (if present)
  //  mode: cipher mode
  //  padding: padding mode
  //  rounds: number of rounds
  //--------------------
  KeyedBlockCipher(byte[] key, byte[] iv, int mode, int padding, int rounds)
  {
    super(iv, 8, 8, mode, padding);
    XteaCipher.loadKey(key, subkeys);
    this.rounds = rounds;

    //mark the cipher as initialised
    keyInitialized = true;
    // The key and iv are both supplied here, so the cipher is ready as soon as it is built.
    ivInitialized = true;
  }
  
  
  //--------------------
  //Private methods
  //--------------------
  //override the transform method
  @Override
  protected void transform() throws Exception
  {
    // Encrypts the current block in place.
    XteaCipher.encrypt(block, subkeys, rounds);
  }
}
