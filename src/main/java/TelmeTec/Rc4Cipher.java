/*
 * RC4 stream cipher: setKey runs the key schedule into the 256-entry table, and process XORs the
 * key stream into a buffer in place, so the same call both encrypts and decrypts. The indices i
 * and j are saved in state between calls, so successive buffers continue one stream.
 */
package TelmeTec;

public class Rc4Cipher extends CipherBase2
{
	private int[] sbox = new int[256];
	private int[] state = new int[2];

	public Rc4Cipher()
	{
		state[0] = state[1] = 0;
	}

	public void transform(byte[] src)
	{
		process(src);
	}

	@Override
	public void process(byte[] buf)
	{
		if (buf == null || buf.length <= 0)
			return;

		int i = state[0];
		int j = state[1];
		int m;
		for (int k = 0; k < buf.length; k++)
		{
			i = (i + 1) & 0xff;
			j = (j + sbox[i]) & 0xff;

			// swap
			m = sbox[i];
			sbox[i] = sbox[j];
			sbox[j] = m;

			// transform
			buf[k] = (byte)((buf[k] ^ sbox[(sbox[i] + sbox[j]) & 0xff]) & 0xff);
		}

		state[0] = i;
		state[1] = j;
	}

	/** The next key-stream bytes, as a pseudo-random generator. */
	public void nextBytes(byte[] buf)
	{
		// Zeroing first makes the XOR output equal the raw key stream.
		java.util.Arrays.fill(buf, (byte)0);
		process(buf);
	}

	public int nextInt()
	{
		byte[] b = new byte[4];
		nextBytes(b);
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	public void setKey(byte[] key)
	{
		state[0] = state[1] = 0;
		if (key == null || key.length == 0)
			return;
		for (int i = 0; i < 256; i++)
		{
			sbox[i] = i;
		}
		int i1 = 0;
		int i2 = 0;
		int m;
		for (int i = 0; i < 256; i++)
		{
			// Key bytes are signed, but the & 0xff keeps i2 within 0 to 255.
			i2 = (key[i1] + sbox[i] + i2) & 0xff;
			// swap
			m = sbox[i];
			sbox[i] = sbox[i2];
			sbox[i2] = m;
			i1 = (i1 + 1) % key.length;
		}
	}

}
