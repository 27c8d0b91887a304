/*
 * Block cipher whose constructor hands key to the base and expands sk into 32 int subkeys. It then
 * marks itself keyed and ready, and each block is processed with those subkeys.
 */
package TelmeTec;

class KeyedBlockCipher2 extends CipherEngineBase
{
	private int[] subkeys = new int[32];

	//---------------------------------------------------------------------------
	// Constructors
	//---------------------------------------------------------------------------

	KeyedBlockCipher2( byte[] sk, byte[] key, int keyLength, int keyRounds )
	{
		super( key, 8, 8, keyLength, keyRounds );
		RoundFunctions.expandKey( sk, 0, subkeys );
		keySet = true;
		ready = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		RoundFunctions.cryptBlock( block, subkeys );
	}

}
