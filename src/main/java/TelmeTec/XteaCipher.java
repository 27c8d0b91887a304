/*
 * Encrypts and decrypts one 8-byte block in place, using a 128-bit key split into four big-endian
 * ints and running the given number of add-xor-shift rounds.
 */
package TelmeTec;

public class XteaCipher
	extends BlockCipherBase2
{

	private static int readInt(byte[] array, int offset)
	{
		// The masks drop the sign-extension bits that negative bytes bring, keeping one byte per
		// position.
		return (array[offset] << 24 & ~0x00FFFFFF) |
			(array[offset + 1] << 16 & 0x00FF0000) |
			(array[offset + 2] << 8 & 0x0000FF00) |
			(array[offset + 3] & 0x000000FF);
	}

	private static void writeInt(int data, byte[] array, int offset)
	{
		array[offset] = (byte)(data >>> 24);
		array[offset + 1] = (byte)(data >>> 16);
		array[offset + 2] = (byte)(data >>> 8);
		array[offset + 3] = (byte)data;
	}

	static void loadKey(byte[] data, int[] output)
	{
		// The data must hold at least 16 bytes and the output at least four slots.
		for (int i = 0; i < 4; i++)
			output[i] = readInt(data, i * 4);
	}

	static void encrypt(byte[] array, int[] key, int iterations)
	{
		int DELTA = -1640531527;
		int sum = 0;
		int a = readInt(array, 0);
		int b = readInt(array, 4);

		for (int i = 0; i < iterations; i++)
		{
			sum += DELTA;
			a += (b << 4) + key[0] ^ b + sum ^ (b >>> 5) + key[1];
			b += (a << 4) + key[2] ^ a + sum ^ (a >>> 5) + key[3];
		}
		writeInt(a, array, 0);
		writeInt(b, array, 4);
	}

	static void decrypt(byte[] array, int[] key, int iterations)
	{
		int DELTA = -1640531527;
		// start from the sum reached after all encryption rounds
		int sum = iterations == 32 ? -957401312 : DELTA * iterations;
		int a = readInt(array, 0);
		int b = readInt(array, 4);

		for (int i = 0; i < iterations; i++)
		{
			// Undoes the encryption steps in reverse order: b before a, with sum lowered only
			// after both.
			b -= (a << 4) + key[2] ^ a + sum ^ (a >>> 5) + key[3];
			a -= (b << 4) + key[0] ^ b + sum ^ (b >>> 5) + key[1];
			sum -= DELTA;
		}
		writeInt(a, array, 0);
		writeInt(b, array, 4);
	}

}
