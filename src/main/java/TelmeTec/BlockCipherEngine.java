package TelmeTec;

class BlockCipherEngine extends BlockCipherBase
{
  private int[] key1 = new int[32];
  private int[] key2 = new int[32];
  private int[] key3 = new int[32];

  BlockCipherEngine(byte[] keySchedule, byte[] initializationVector,
    int padding, int blockSizeInBits)
  {
    super(initializationVector, 8, 8, padding, blockSizeInBits);

    DesKeySchedule.expand(keySchedule, 0, key1);
    DesKeySchedule.expand(keySchedule, 8, key2);

    // A 16-byte key reuses the first key as the third one
    if (keySchedule.length == 24)
    {
      key3 = new int[32];

      DesKeySchedule.expand(keySchedule, 16, key3);
    }
    else
    {
      key3 = key1;
    }

    keyReady = true;
    ivReady = true;
  }

  @Override
  protected void processBlock() throws Exception
  {
    TripleDesCore.transform(block, key1, key2, key3);
  }
}
