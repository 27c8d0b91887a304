/*
 * Raw RSA on a single block with PKCS#1 v1.5 style padding. encrypt builds 00, block type,
 * padding, 00 and the data to the modulus length, then raises it to the exponent; type 1 with 0xFF
 * padding is used for a private key, and type 2 with random non-zero padding otherwise. decrypt
 * raises the input to the exponent and strips that padding.
 */
package TelmeTec;

import java.math.BigInteger;

public class RsaPadding
{

	public static byte[] decrypt(byte[] data, byte[] modulus,
			byte[] exponent) throws DatabaseException
	{
		return decryptBlock(data, 
				new BigInteger(1, modulus), 
				new BigInteger(1, exponent));
	}
	
	private static byte[] decryptBlock(byte[] data, BigInteger n, BigInteger e) throws DatabaseException
	{
		// Block size in bytes, e.g. a 1024-bit modulus gives 128.
		int blockSize = (n.bitLength() + 7) / 8;
		BigInteger bigInteger = new BigInteger(1, data);
		if (bigInteger.compareTo(n)!=-1)
			throw new DatabaseException(220, "RSA Error: Encrypted data is greater than modulus.");
		BigInteger bigInteger2 = bigInteger.modPow(e, n);
		byte[] newData = bigInteger2.toByteArray();
		
		// padded block whose leading zero byte was dropped by toByteArray
		if (newData.length == blockSize-1)
		{

			// Index 0 holds the block type; the loop below stops at the first 00 after it, and n2
			// < 9 means fewer than 8 padding bytes came before that separator.
			if (newData[0] > 2)
				throw new DatabaseException(220, "RSA Error: Incorrect encryption-block formatting.");
			int n2;
			for (n2 = 1 ; n2 < newData.length && newData[n2] != 0 ; n2++);
			if (n2 < 9)
				throw new DatabaseException(220, "RSA Error: Inadequate amount of padding in encrypted message.");
			if (n2 == newData.length)
				throw new DatabaseException(220, "RSA Error: No delimiter between padding and encrypted data found.");
			byte[] buff = new byte[newData.length-n2-1];
			System.arraycopy(newData, n2+1, buff, 0, buff.length);
			newData = buff;
		}
		else if (newData.length > blockSize - 11)
		{
			// A result of any other length is taken as unpadded and returned whole only if it fits
			// in blockSize - 11 bytes.
			String errMsg = "RSA Error: Inadequate amount of padding in encrypted message.";
			if (newData[0] > 2)
				errMsg = "RSA Error: cipher text may not have been created using the public key corresponding to the specified private key data.";
			throw new DatabaseException(220, errMsg);
		}
		return newData;
	}

	public static byte[] encrypt(byte[] data, byte[] modulus,
			byte[] exponent, 
			boolean withPrivateKey) throws DatabaseException
	{
		return encryptBlock(data, 
				new BigInteger(1, modulus), new BigInteger(1, exponent), withPrivateKey);
	}
	
	private static byte[] encryptBlock(byte[] data, BigInteger n, BigInteger e,
			boolean withPrivateKey) throws DatabaseException
	{
		int n2 = (n.bitLength() + 7) / 8;
		// n3 is the padding length, and since at least 8 bytes are required, data may be at most
		// blockSize - 11 bytes, e.g. 117 for a 128-byte modulus.
		int n3 = n2 - 3 - data.length;
		if (n3 < 8)
			throw new DatabaseException(220, "Cannot apply RSA encryption: data is too long.");
		byte[] newData = new byte[n2];
		newData[0] = 0;
		if (withPrivateKey)
		{
			newData[1] = 1;
			for (int n4 = 0 ; n4 < n3 ; n4++)
			{
				newData[2 + n4] = (byte)(-1);
			}
		}
		else
		{
			newData[1] = 2;
			RandomSource random = new RandomSource();
			for (int n4 = 0 ; n4 < n3 ; n4++)
			{
				// non-zero random padding byte
				newData[2 + n4] = (byte)(random.nextInt(255) + 1);
			}
		}
		newData[2 + n3] = 0;
		System .arraycopy(data, 0, newData, 3 + n3, data.length);
		BigInteger bigInteger = new BigInteger(1, newData);
		BigInteger bigInteger2 = bigInteger.modPow(e, n);
		byte[] newData2 = bigInteger2.toByteArray();
		// toByteArray may add one leading sign byte, or yield fewer bytes when the top bytes are
		// zero; both cases are brought to exactly n2 bytes.
		if (newData2.length == n2 + 1)
		{
			if (newData2[0] == 0)
			{
				byte[] newData3 = new byte[newData2.length-1];
				System.arraycopy(newData2, 1, newData3, 0, newData3.length);
				newData2 = newData3;
			}
		}
		else if (newData2.length < n2)
		{
			byte[] newData4 = new byte[n2];
			for (int i = 0; i < n2 - newData2.length; i++)
			{
				newData4[i] = (byte)(0);
			}
			System.arraycopy(newData2, 0, newData4, n2 - newData2.length, newData2.length);
			newData2 = newData4;
		}
		else if (newData2.length > n2)
			throw new DatabaseException(220, "Length mismatch!");
		return newData2;
	}

	
}
