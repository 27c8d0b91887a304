package TelmeTec;

import java.io.IOException;
import java.io.InputStream;

/**
 * Streams a CMS EnvelopedData message: the encoded header, then the input encrypted in OCTET
 * STRING chunks, then the encoded trailer. Everything except the encrypted content is built in the
 * constructor.
 */
public class CmsEncryptingStream extends InputStream
{
	// Unencrypted input stream.
	private InputStream inputStream = null;

	// Symmetric encryption crypto object.
	private SymmetricCipher crypto = null;

	// Output buffer (contains content for the CMS message's EncryptedData block).
	private byte[] buffer = null;

	// Contains the final block of input data received from the wrapped input 
	// stream.  The input can only be encrypted by blocks, so the last block is 
	// held back until more data arrives or the stream ends.
	private byte[] bytes = new byte[0];

	// Read position and buffer length (for buffer).
	private int position = 0;
	private int length = 0;

	// Header and trailer (the parts of the content before and after the 
	// encrypted data.
	private byte[] encryptedDataHeader = null;
	private byte[] encryptedDataTrailer = null;

	// State controls.  0: Write encrypted data header content.  1: Write 
	// encrypted data.  2: Write trailer.  3: Done.
	private int state = 0;

	// AS-2 receiver's agreement name.
	private String AS2To = "";

	/**
	 * Each of the first encryptionCertCount certificates must be present, non-empty and not DSA.
	 * encryptionKeySize is ignored for 3DES, DES and RC4, which use fixed sizes.
	 */
	CmsEncryptingStream( InputStream inputStream, String AS2To,
						 byte[][] encryptionCerts, int encryptionCertCount,
						 String encryptionAlgOID, int encryptionKeySize )
	{
		this.inputStream = inputStream;
		this.AS2To = AS2To;
		
		// Pick apart the certificates.
		CertificateInfo [] cert = new CertificateInfo [ encryptionCertCount ];
		RsaPublicKey [] publicKey = new RsaPublicKey [ encryptionCertCount ];
		for ( int i = 0; i < encryptionCertCount; i++ )
		{
			if ( encryptionCerts[i] == null || encryptionCerts[i].length == 0 )
			{
				throw
					new CertException( 202, 
									   "Certificate " + ( i + 1 ) + " was null." );
			}

			cert[i] = new CertificateInfo();
			cert[i].decode( encryptionCerts[i] );

			if ( cert[i].tbsCertificate.subjectPublicKeyInfo.algorithm.algorithm.value.equalsIgnoreCase( "1.2.840.10040.4.1" ) )
			{
				throw
					new CertException( 199, 
									   "The encryption certificate is a DSA certificate and cannot be used for encryption. Please specify an RSA certificate." );
			}

			// The content key is wrapped with RSA below, so any other key type fails here with a
			// ClassCastException.
			publicKey[i] = (RsaPublicKey) cert[i].tbsCertificate.subjectPublicKeyInfo.publicKey;
		}

		// Size the IV for the encryption algorithm.
		byte[] iv = 
			new byte[ ( encryptionAlgOID.startsWith( "2.16.840.1.101.3.4.1" ) ? 16 : 8 ) ];
		byte[][] wrappedCEK = new byte[ encryptionCertCount ][];

		if ( encryptionAlgOID.equals( "1.2.840.113549.3.7" ) ) // 3DES
		{
			encryptionKeySize = 192;
		}
		else if ( encryptionAlgOID.equals( "1.3.14.3.2.7" ) ) // DES
		{
			encryptionKeySize = 64;
		}
		else if ( encryptionAlgOID.equals( "1.2.840.113549.3.4" ) ) // RC4
		{
			encryptionKeySize = 128;
		}

		// The key is built from whole bytes. For example, 128 bits gives a 16-byte key, while 100
		// is rejected.
		if ( ( encryptionKeySize % 8 ) != 0 )
		{
			throw
				new CertException( 194, "Illegal encryption key size." );
		}

		byte[] contentEncryptionKey = new byte[ encryptionKeySize / 8 ];

		// Create an IV and key.
		java.security.SecureRandom rand = new java.security.SecureRandom();
		// A fresh IV and content key are drawn for every stream.
		rand.nextBytes( iv );
		rand.nextBytes( contentEncryptionKey );

		// The same content key is wrapped separately with each recipient's RSA public key.
		for ( int i = 0; i < encryptionCertCount; i++ )
		{
			wrappedCEK[i] = 
				RsaPadding.encrypt( contentEncryptionKey, 
											 publicKey[i].modulus.data,
											 publicKey[i].publicExponent.data,
											 false );
		}

		// Generate the CMS message data (first part of the content).
		ContentInfo contentInfo = new ContentInfo();
		contentInfo.contentType.value = "1.2.840.113549.1.7.3";
		EnvelopedData envelopedData = new EnvelopedData();
		envelopedData.version.value = 0;
		for ( int i = 0; i < encryptionCertCount; i++ )
		{
			RecipientInfo recipientInfo = new RecipientInfo();
			recipientInfo.encryptedKey.data = wrappedCEK[i];
			recipientInfo.version.value = 0;
			recipientInfo.issuerAndSerial.issuer = cert[i].tbsCertificate.issuer;
			recipientInfo.issuerAndSerial.serialNumber = cert[i].tbsCertificate.serialNumber;
			recipientInfo.keyEncryptionAlgorithm.algorithm.value = "1.2.840.113549.1.1.1";
			recipientInfo.keyEncryptionAlgorithm.algorithm.value = "1.2.840.113549.1.1.1";
			recipientInfo.keyEncryptionAlgorithm.parameters = new AsnNull();
			recipientInfo.version.value = 0;
			envelopedData.recipientInfos.add( recipientInfo );
		}

		envelopedData.encryptedContentInfo.contentType.value = "1.2.840.113549.1.7.1"; // data content type OID
		envelopedData.encryptedContentInfo.contentEncryptionAlgorithm.algorithm.value = encryptionAlgOID;

		// Build the content encryption algorithm parameters.
		rc2Param rc2Object = null; 
		EncodableBase algParamObject = null; 
		// RC2 parameters carry both the IV and the effective key bits; other algorithms carry only
		// the IV as an OCTET STRING.
		if ( encryptionAlgOID.equals( "1.2.840.113549.3.2" ) ) // RC2
		{
			rc2Object = new rc2Param();
			rc2Object.iv.data = iv;
			rc2Object.setKeyBits( encryptionKeySize );
			algParamObject = rc2Object;
		}
		else
		{
			algParamObject = new OctetString( iv );
		}

		// RC4 takes no parameters, so the field is marked absent and the object built above goes
		// unused.
		if ( encryptionAlgOID.equals( "1.2.840.113549.3.4" ) ) // RC4
		{
			// No parameter.
			envelopedData.encryptedContentInfo.contentEncryptionAlgorithm.parameters.setPresent( false );
		}
		else
		{
			envelopedData.encryptedContentInfo.contentEncryptionAlgorithm.parameters = algParamObject;
		}

		contentInfo.content = new ContentValue();
		contentInfo.content.value = envelopedData;
		// The whole structure is encoded once. splitOffset marks where the encrypted content
		// belongs, and the stream later emits that content between the header and the trailer.
		EncodedData encodedPKCS7Data = EncodedData.encode( contentInfo ); 

		encryptedDataHeader = 
			ByteConverter.subArray( encodedPKCS7Data.data, 0, encodedPKCS7Data.splitOffset );
		encryptedDataTrailer = 
			ByteConverter.subArray( encodedPKCS7Data.data, encodedPKCS7Data.splitOffset, 
												encodedPKCS7Data.data.length - encodedPKCS7Data.splitOffset );

		// Create the crypto object.
		try
		{
			SymmetricCipher symmetricCipher = null;
			if ( encryptionAlgOID.equals( "1.2.840.113549.3.7" ) ) // 3DES
			{
				symmetricCipher = CryptoUtil.createCipher( "3des" ) ;
			}
			else if ( encryptionAlgOID.equals( "1.2.840.113549.3.2" ) ) // RC2
			{
				symmetricCipher = CryptoUtil.createCipher( "rc2" ) ;
			}
			else if ( encryptionAlgOID.equals( "1.3.14.3.2.7" ) ) // DES
			{
				symmetricCipher = CryptoUtil.createCipher( "des" ) ;
			}
			else if ( encryptionAlgOID.equals( "1.2.840.113549.3.4" ) ) // RC4
			{
				symmetricCipher = CryptoUtil.createCipher( "rc4" ) ;
			}
			else if ( encryptionAlgOID.startsWith( "2.16.840.1.101.3.4.1" ) ) // AES
			{
				symmetricCipher = CryptoUtil.createCipher( "aes" ) ;
			}
			else
			{
				throw
					new CertException( 194, 
									   "Unsupported encryption algorithm \"" +
									   encryptionAlgOID + "\"." );

			}

			// Set the cipher mode and create the crypto object.
			CryptoUtil.setMode( symmetricCipher, 2 );

			crypto =
				symmetricCipher.createCipher( contentEncryptionKey, iv );
		}
		catch ( CipherException se )
		{
			throw
				new CertException( 220, "Unable to encrypt data" );
		}
	}

//-----------------------------------------------------------------------
//	Reading methods.
 
	@Override
	public int read() throws IOException
	{
		// Refill our buffer if it's all been processed.
		if ( position >= length )
		{
			// Once the trailer has been read, fillBuffer leaves length at 0, which ends the
			// stream.
			fillBuffer();

			if ( length <= 0 )
			{
				return -1;
			}
		}

		// Mask to an unsigned value because byte is a signed type.
		return buffer[position++] & 0xff;
	}

	@Override
	public int read( byte[] b ) throws IOException
	{
		return read( b, 0, b.length );
	}

	/**
	 * Keeps refilling until count bytes are copied or the stream ends, so one call can span
	 * several chunks. It returns -1 only when nothing was copied and count is positive; a count of
	 * 0 returns 0.
	 */
	@Override
	public int read( byte[] b, int offset, int count ) throws IOException
	{
		int intBytesRead = 0;

		while ( intBytesRead < count )
		{
			// Refill our buffer if it's all been processed.
			if ( position >= length )
			{
				fillBuffer();
			}

			// If we read no bytes at the end of the stream, then we're done.
			if ( length <= 0 )
			{
				break;
			}

			// Read the lesser of the remaining bytes to fill up the read or 
			// bytes left in the buffer.
			int bytesAvailable = 
				Math.min( count - intBytesRead, length - position );
			System.arraycopy( buffer, position, b, 
										offset + intBytesRead, bytesAvailable );

			intBytesRead += bytesAvailable;
			position += bytesAvailable;
		}

		// Return the amount of data read.
		return ( intBytesRead == 0 && count > 0 ? -1 : intBytesRead );
	}

	@Override
	public int available() throws IOException
	{
		// Counts unread buffered bytes plus what the wrapped stream reports, clamped at 0.
		int bytesAvailable = 
			( length - position ) + inputStream.available();

		return ( bytesAvailable > 0 ? bytesAvailable : 0 );
	}

	@Override
	public void close() throws IOException
	{
		inputStream.close();
	}

	// Fill the buffer.  Modifies member variables position, buffer, and length.
	private void fillBuffer() throws IOException
	{
		// Initialize the buffer parameters.
		position = 0;
		length = 0;

		// States advance 0, 1, 2, 3, and state 1 repeats until the input runs out. State 3 matches
		// no case, so length stays 0.
		switch ( state )
		{
			// Write encrypted data header.
			case 0:
				// Set the buffer to the data we calculated in the constructor.
				buffer = ByteConverter.copy( encryptedDataHeader );
				length = buffer.length;
				state = 1;

				// Seed the pending bytes with the AS-2 receiver name so that it 
				// is encrypted ahead of the input data.
				if ( AS2To.length() > 0 )
				{
					bytes = ByteConverter.toBytes( AS2To );
				}
				break;
			// Encrypt data.
			case 1:
				{
					// Copy any partial block remaining from the previous cycle 
					// and then read the rest of the data to fill up the block.
					byte[] ciphertext = new byte[0x10000];
					System.arraycopy( bytes, 0, ciphertext, 0, bytes.length );
					// A return of -1 or 0 falls through to the final-block branch.
					length = 
						inputStream.read( ciphertext, bytes.length, 
													 ciphertext.length - bytes.length );

					// If data was read, encrypt all but the last block.
					if ( length > 0 )
					{
						// Set length to the total number of bytes read from 
						// this block plus those we've already got stored in 
						// bytes.
						length += bytes.length;

						// Find the size of the final block, which is held back.
						int lastBlockLength = ( length % crypto.getBlockSize() );
						if ( lastBlockLength == 0 )
						{
							lastBlockLength = crypto.getBlockSize();
						}

						// Calculate the length of processable input data and 
						// store the last block of data for the next read 
						// operation.
						length -= lastBlockLength;
						bytes = ByteConverter.subArray( ciphertext, length, lastBlockLength );

						// Encrypt the input block.
						byte[] outputBytes = new byte[length];

						try
						{
							// length becomes the number of bytes update actually wrote.
							length =
								crypto.update( ciphertext, 0, length, outputBytes, 0 );
						}
						catch ( Exception e )
						{
							throw
								new CryptoStreamException( 220, "Unknown crypto error: " +
									  CertException.describe( e ) );
						}

						// Set up the buffer with the asn.1 overhead required for the 
						// new input and the data we just encrypted.
						buffer = new byte[length + 6];
						int offset = writeLength( buffer, length );

						System.arraycopy( outputBytes, 0, buffer, offset, length );
						length += offset;
					}

					// If there is no remaining input data, write the last block.
					else
					{
						// Input is exhausted, so the held-back bytes go through doFinal and become
						// the last chunk before the trailer.
						byte[] outputBytes = null;

						try
						{
							outputBytes =
								crypto.doFinal( bytes, 0, bytes.length );
						}
						catch ( Exception e )
						{
							throw
								new CryptoStreamException( 192, "Could not decode message." );
						}

						// Set up the buffer with the asn.1 overhead required for the 
						// new input and the data we just encrypted.
						buffer = new byte[outputBytes.length + 6];
						int offset = writeLength( buffer, outputBytes.length );

						System.arraycopy( outputBytes, 0, buffer, offset, outputBytes.length );
						length = offset + outputBytes.length;
						state = 2;
					}
				}
				break;
			// Write encrypted data trailer.
			case 2:
				buffer = ByteConverter.copy( encryptedDataTrailer );
				length = buffer.length;
				state = 3;
				break;
		}
	}

	// Writes an OCTET STRING tag and its length; returns the number of bytes written.
	private static int writeLength( byte[] bytes, int length )
	{
		int offset = 0;

		bytes[offset++] = 4; // OCTET STRING type ID is 0x04
		
		// Lengths under 128 use the one-byte short form; longer ones use 0x80 | n followed by n
		// big-endian bytes. For example, 300 (0x012C) writes 04 82 01 2C and returns 4.
		if ( length < 128 )
		{
			bytes[offset++] = (byte) length;
		}
		else
		{
			int writeBytes = 0;
			for ( int i = 0; i < 4; i++ )
			{
				if ( length >>> ( 8 * i ) != 0 )
				{
					writeBytes = i + 1;
				}
			}

			bytes[offset++] = (byte) ( 0x80 | writeBytes );
			
			for ( int i = writeBytes; i > 0; i-- )
			{
				bytes[offset++] = (byte) ( ( length >>> ( ( 8 * i ) - 8 ) ) & 0xff );
			}
		}

		return offset;
	}
}
