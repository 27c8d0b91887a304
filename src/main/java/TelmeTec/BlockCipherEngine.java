/*
 * Block cipher that expands key material read at 8-byte offsets into three round-key schedules and
 * passes each block to BlockCipherCore with all three. IV, buffering and padding are left to
 * BlockCipherBase.
 */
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

    // The first two schedules always come from offsets 0 and 8, whatever the key length.
    RoundFunctions.expandKey(keySchedule, 0, key1);
    RoundFunctions.expandKey(keySchedule, 8, key2);

    // A 16-byte key reuses the first key as the third one
    if (keySchedule.length == 24)
    {
      key3 = new int[32];

      RoundFunctions.expandKey(keySchedule, 16, key3);
    }
    else
    {
      key3 = key1;
    }

    // Both flags are set here because the key and IV are fixed once construction is done.
    keyReady = true;
    ivReady = true;
  }

  @Override
  protected void processBlock() throws Exception
  {
    // Schedules are applied in the order key1, key2, key3. When key3 is key1, the first schedule
    // is used twice.
    BlockCipherCore.encryptBlock(block, key1, key2, key3);
  }
}
