package TelmeTec;

/**
 * XXTEA (corrected block TEA) encryption over a whole block of big-endian 32-bit words, with the
 * 128-bit key loaded as the TEA classes load it.
 */
class KeyStreamEngine {
	static void expandKey(byte[] key, int[] keyWords) {
		XteaCipher.loadKey(key, keyWords);
	}

	static void transform(byte[] block, int[] k) {
		int n = block.length / 4;
		int[] v = new int[n];
		for (int i = 0; i < n; i++) {
			v[i] = (block[4 * i] & 0xff) << 24 | (block[4 * i + 1] & 0xff) << 16 | (block[4 * i + 2] & 0xff) << 8 | (block[4 * i + 3] & 0xff);
		}

		int rounds = 6 + 52 / n;
		int sum = 0;
		int z = v[n - 1];
		int y;
		while (rounds-- > 0) {
			sum += 0x9e3779b9;
			int e = (sum >>> 2) & 3;
			for (int p = 0; p < n; p++) {
				y = v[(p + 1) % n];
				z = v[p] += (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
			}
		}

		for (int i = 0; i < n; i++) {
			block[4 * i] = (byte) (v[i] >>> 24);
			block[4 * i + 1] = (byte) (v[i] >>> 16);
			block[4 * i + 2] = (byte) (v[i] >>> 8);
			block[4 * i + 3] = (byte) v[i];
		}
	}
}
