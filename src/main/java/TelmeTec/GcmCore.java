package TelmeTec;

/**
 * Galois/Counter Mode (NIST SP 800-38D) over the state's AES engine. process takes the plaintext
 * array first and the ciphertext array second, and the flag says which one it fills.
 */
class GcmCore {
	static void init(CipherState state) throws Exception {
		state.hashKey = new byte[16];
		state.roundKeys.processBlock(state.hashKey, 0, 16, state.hashKey, 0);
		state.associatedData = new byte[0];
		state.cipherText.reset();
		state.keystreamUsed = 16;
		state.phase = 1;
	}

	static void setIv(CipherState state, byte[] iv) {
		byte[] j0 = new byte[16];
		if (iv.length == 12) {
			System.arraycopy(iv, 0, j0, 0, 12);
			j0[15] = 1;
		} else {
			j0 = ghash(state.hashKey, new byte[0], iv);
		}
		state.firstCounter = j0;
		state.counter = (byte[]) j0.clone();
	}

	static void absorbAad(CipherState state, byte[] associatedData) {
		state.associatedData = associatedData == null ? new byte[0] : (byte[]) associatedData.clone();
		state.phase = 2;
	}

	static void process(CipherState state, byte[] plain, byte[] cipher, boolean encrypt) throws Exception {
		byte[] input = encrypt ? plain : cipher;
		byte[] output = encrypt ? cipher : plain;
		for (int i = 0; i < input.length; i++) {
			if (state.keystreamUsed == 16) {
				for (int k = 15; k >= 12 && ++state.counter[k] == 0; k--) {
				}
				state.roundKeys.processBlock(state.counter, 0, 16, state.keystream, 0);
				state.keystreamUsed = 0;
			}
			output[i] = (byte) (input[i] ^ state.keystream[state.keystreamUsed++]);
		}
		state.cipherText.write(cipher, 0, cipher.length);
	}

	static void computeTag(CipherState state, byte[] tag) throws Exception {
		byte[] s = ghash(state.hashKey, state.associatedData, state.cipherText.toByteArray());
		byte[] mask = new byte[16];
		state.roundKeys.processBlock(state.firstCounter, 0, 16, mask, 0);
		for (int i = 0; i < tag.length; i++) {
			tag[i] = (byte) (s[i] ^ mask[i]);
		}
	}

	/**
	 * GHASH of a and c, each zero-padded to whole blocks, then their bit lengths. With a empty and
	 * c holding the IV this derives the counter of an IV that is not 96 bits.
	 */
	private static byte[] ghash(byte[] hashKey, byte[] a, byte[] c) {
		long hHi = readLong(hashKey, 0), hLo = readLong(hashKey, 8);
		long[] x = new long[2];
		absorb(x, a, hHi, hLo);
		absorb(x, c, hHi, hLo);
		byte[] lengths = new byte[16];
		writeLong((long) a.length * 8, lengths, 0);
		writeLong((long) c.length * 8, lengths, 8);
		absorb(x, lengths, hHi, hLo);
		byte[] out = new byte[16];
		writeLong(x[0], out, 0);
		writeLong(x[1], out, 8);
		return out;
	}

	private static void absorb(long[] x, byte[] data, long hHi, long hLo) {
		for (int pos = 0; pos < data.length; pos += 16) {
			byte[] block = new byte[16];
			System.arraycopy(data, pos, block, 0, Math.min(16, data.length - pos));
			x[0] ^= readLong(block, 0);
			x[1] ^= readLong(block, 8);
			multiply(x, hHi, hLo);
		}
	}

	private static void multiply(long[] x, long hHi, long hLo) {
		long zHi = 0, zLo = 0, vHi = hHi, vLo = hLo;
		for (int i = 0; i < 128; i++) {
			long bit = i < 64 ? x[0] >>> (63 - i) : x[1] >>> (127 - i);
			if ((bit & 1) != 0) {
				zHi ^= vHi;
				zLo ^= vLo;
			}
			boolean carry = (vLo & 1) != 0;
			vLo = (vLo >>> 1) | (vHi << 63);
			vHi >>>= 1;
			if (carry) {
				vHi ^= 0xe100000000000000L;
			}
		}
		x[0] = zHi;
		x[1] = zLo;
	}

	private static long readLong(byte[] b, int off) {
		long v = 0;
		for (int i = 0; i < 8; i++) {
			v = (v << 8) | (b[off + i] & 0xff);
		}
		return v;
	}

	private static void writeLong(long v, byte[] b, int off) {
		for (int i = 7; i >= 0; i--) {
			b[off + i] = (byte) v;
			v >>>= 8;
		}
	}
}
