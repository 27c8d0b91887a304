/*
 * Encrypts and decrypts one 8-byte block in place with the TEA round function, using a key of four
 * ints and big-endian byte order; rounds sets how many rounds run.
 */
package TelmeTec;

public class SimpleTeaCipher extends TeaBase
{

	static void decryptBlock(byte[] src, int[] key, int rounds)
	{
		// set up
		int y = 0x9e3779b9;
		// 0xc6ef3720 is 0x9e3779b9 * 32 truncated to 32 bits, so both branches start sum at rounds
		// times the step, the value encryption ends on.
		int sum = (rounds == 32) ? 0xc6ef3720 : (y * rounds);
		int z = readInt(src, 0);
		int y0 = readInt(src, 4);

		// begin transform
		for (int n = 0; n < rounds; n++)
		{
			int t = ((z << 4) + key[2]) ^ (z + sum) ^ ((z >>> 5) + key[3]);
			y0 -= t;
			t = ((y0 << 4) + key[0]) ^ (y0 + sum) ^ ((y0 >>> 5) + key[1]);
			z -= t;
			sum -= y;
		}

		// write back
		writeInt(z, src, 0);
		writeInt(y0, src, 4);
	}

	static void encryptBlock(byte[] src, int[] key, int rounds)
	{
		// set up
		int y = 0x9e3779b9;
		int sum = 0;
		int z = readInt(src, 0);
		int y0 = readInt(src, 4);

		// begin transform
		for (int n = 0; n < rounds; n++)
		{
			sum += y;
			int t = ((y0 << 4) + key[0]) ^ (y0 + sum) ^ ((y0 >>> 5) + key[1]);
			z += t;
			t = ((z << 4) + key[2]) ^ (z + sum) ^ ((z >>> 5) + key[3]);
			y0 += t;
		}

		// write back
		writeInt(z, src, 0);
		writeInt(y0, src, 4);
	}

	static private int readInt(byte[] src, int start)
	{
		// The masks strip the sign extension left by the byte casts.
		int n1 = ((((int)src[start])<<24)&0xff000000);
		int n2 = ((((int)src[start + 1])<<16)&0x00ff0000);
		int n3 = ((((int)src[start + 2])<<8)&0x0000ff00);
		int n4 = (((int)src[start + 3])&0x000000ff);
		return n1 | n2 | n3 | n4;
	}

	/**
	 * Reads 16 bytes of src into the four key ints.
	 */
	static void readKey(byte[] src, int[] dest)
	{
		for (int n = 0; n < 4; n++)
			dest[n] = readInt(src, n << 2);
	}

	static private void writeInt(int n, byte[] dest, int start)
	{
		dest[start] = (byte)(n >>> 24);
		dest[start + 1] = (byte)(n >>> 16);
		dest[start + 2] = (byte)(n >>> 8);
		dest[start + 3] = (byte)n;
	}




}
