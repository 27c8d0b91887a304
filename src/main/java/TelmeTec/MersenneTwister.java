package TelmeTec;

/**
 * MT19937 pseudo-random generator (Matsumoto and Nishimura), seeded with bytes taken as
 * big-endian 32-bit words; its 624-word state can be read.
 */
public class MersenneTwister
{
	private static final int N = 624, M = 397;
	private final int[] mt = new int[N];
	private int index = N;

	private void init(int s)
	{
		mt[0] = s;
		for (int i = 1; i < N; i++)
			mt[i] = 1812433253 * (mt[i - 1] ^ (mt[i - 1] >>> 30)) + i;
		index = N;
	}

	public void seed(byte[] bytes)
	{
		int[] key = new int[(bytes.length + 3) / 4];
		for (int i = 0; i < bytes.length; i++)
			key[i / 4] |= (bytes[i] & 0xff) << (24 - 8 * (i % 4));
		if (key.length == 0)
		{
			init(5489);
			return;
		}
		init(19650218);
		int i = 1, j = 0;
		for (int k = Math.max(N, key.length); k > 0; k--)
		{
			mt[i] = (mt[i] ^ ((mt[i - 1] ^ (mt[i - 1] >>> 30)) * 1664525)) + key[j] + j;
			i++;
			j++;
			if (i >= N) { mt[0] = mt[N - 1]; i = 1; }
			if (j >= key.length) j = 0;
		}
		for (int k = N - 1; k > 0; k--)
		{
			mt[i] = (mt[i] ^ ((mt[i - 1] ^ (mt[i - 1] >>> 30)) * 1566083941)) - i;
			i++;
			if (i >= N) { mt[0] = mt[N - 1]; i = 1; }
		}
		mt[0] = 0x80000000;
	}

	public int nextInt()
	{
		if (index >= N)
		{
			for (int k = 0; k < N; k++)
			{
				int y = (mt[k] & 0x80000000) | (mt[(k + 1) % N] & 0x7fffffff);
				mt[k] = mt[(k + M) % N] ^ (y >>> 1) ^ ((y & 1) != 0 ? 0x9908b0df : 0);
			}
			index = 0;
		}
		int y = mt[index++];
		y ^= y >>> 11;
		y ^= (y << 7) & 0x9d2c5680;
		y ^= (y << 15) & 0xefc60000;
		return y ^ (y >>> 18);
	}

	public void nextBytes(byte[] b)
	{
		for (int i = 0; i < b.length; i += 4)
		{
			int v = nextInt();
			for (int k = 0; k < 4 && i + k < b.length; k++)
				b[i + k] = (byte) (v >>> (24 - 8 * k));
		}
	}

	public int[] getState()
	{
		return mt.clone();
	}
}
