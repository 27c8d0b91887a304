package TelmeTec;

/**
 * TEA-family block function on 8-byte big-endian blocks: variant 0 is TEA (XteaCipher's
 * statics), any other variant is XTEA. rounds counts cycles (32 is standard for both).
 */
class RoundCipher {
	private static final int DELTA = 0x9e3779b9;

	static void unpackKey(byte[] key, int[] keyWords) {
		XteaCipher.loadKey(key, keyWords);
	}

	static void encrypt(byte[] block, int[] key, int rounds, int variant) {
		if (variant == 0) {
			XteaCipher.encrypt(block, key, rounds);
			return;
		}
		int v0 = readInt(block, 0), v1 = readInt(block, 4), sum = 0;
		for (int i = 0; i < rounds; i++) {
			v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
			sum += DELTA;
			v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
		}
		writeInt(v0, block, 0);
		writeInt(v1, block, 4);
	}

	static void decrypt(byte[] block, int[] key, int rounds, int variant) {
		if (variant == 0) {
			XteaCipher.decrypt(block, key, rounds);
			return;
		}
		int v0 = readInt(block, 0), v1 = readInt(block, 4), sum = DELTA * rounds;
		for (int i = 0; i < rounds; i++) {
			v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
			sum -= DELTA;
			v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
		}
		writeInt(v0, block, 0);
		writeInt(v1, block, 4);
	}

	private static int readInt(byte[] b, int off) {
		return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
	}

	private static void writeInt(int v, byte[] b, int off) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}
}
