package TelmeTec;

import java.io.IOException;

/**
 * Stream cipher using AES in counter (CTR) mode.
 */
class AesCtrStream
{

	Cipher2 cipher = null;
	BlockEngine engine = null;


	// the number of bytes processed by one call
	// of the underlying AES block function
	int blockSize = 16;


	// the counter starts at 1 and is incremented after each
	// keystream block
	byte[] counter = new byte[blockSize];


	/**
	* Initialize the stream cipher with the given key.
	*/
	public AesCtrStream( byte[] key )
			throws CryptoException
	{
		cipher = Cipher2.create( "aes" );
		Cipher2.setMode( cipher, 2 );
		// The engine gets an all-zero block of the cipher's size as its second argument.
		engine = cipher.createEngine( key, new byte[blockSize] );

		// INITIALIZE COUNTER TO 1, STORED WITH THE LOWEST BYTE FIRST

		for( int i = 1; i < counter.length; i++ )
		{
			counter[i] = (byte) 0;
		}
		// Counter is little-endian: byte 0 is least significant, so the first keystream block uses
		// value 1.
		counter[0] = (byte) 1;
	}


	public int getBlockSize()
	{
		return blockSize;
	}


	/** INCREMENT THE CURRENT COUNT, CARRYING INTO THE NEXT BYTE ON OVERFLOW */
	private void incrementCounter()
	{
		for( int i = 0; i < counter.length; i++ )
		{
			// Carry rule: a byte that wraps from 255 to 0 carries into the next byte, e.g.
			// {255,0,...} becomes {0,1,...}; if all bytes wrap the counter returns to zero.
			counter[i] = (byte) ( ( counter[i] + 1 ) & 0xFF );
			if( counter[i] != 0 )
			{
				break;
			}
		}
	}

	/**
	* Returns the keystream block produced from the current counter value,
	* then advances the counter.
	*/
	public byte[] nextKeystreamBlock()
			throws Exception
	{
		byte[] x = new byte[counter.length];
		engine.processBlock( counter, 0, 16, x, 0 );
		// Advancing after each block means no counter value repeats until the full 16-byte range
		// wraps.
		incrementCounter();
		return x;
	}


	/**
	* XORs a single block of data with the next keystream block. The same
	* call both encrypts and decrypts.
	*/
	public void xorBlock( byte[] m )
			throws IOException
	{
		// Only exactly one 16-byte block is accepted; partial blocks are rejected rather than
		// padded.
		if( m.length != counter.length )
		{
			throw new IOException( "Wrong data size for AES encryption." );
		}

		try
		{
			byte[] x = nextKeystreamBlock();

			for( int i = 0; i < m.length; i++ )
			{
				m[i] = (byte) ( m[i] ^ x[i] );
			}
		}

		catch( Exception e )
		{
			throw new IOException( "Unable to get keystream block." );
		}
	}


	/**
	* Processes a whole buffer, which must be a multiple of the block size.
	*/
	public void processAll( byte[] m )
			throws IOException
	{
		processBlocks( m, 0, m.length );
	}


	public void processBlocks( byte[] m, int offset, int length )
			throws IOException
	{
		// The length must be a whole number of blocks; a zero length passes and consumes no
		// keystream.
		if( ( length % blockSize ) != 0 )
		{
			throw new IOException( "EncryptData: Block size mismatch." );
		}

		try
		{
			while( length > 0 )
			{
				byte[] x = nextKeystreamBlock();

				for( int i = 0; i < x.length; i++ )
				{
					m[offset + i] = (byte) ( m[offset + i] ^ x[i] );
				}

				// Each block advances the counter once, so encrypting and decrypting must process
				// the same blocks in the same order.
				offset += blockSize;
				length -= blockSize;
			}
		}

		catch( Exception e )
		{
			throw new IOException( "EncryptData: Unable to encrypt data." );
		}
	}
}
