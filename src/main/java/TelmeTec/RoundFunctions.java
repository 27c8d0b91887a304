package TelmeTec;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES block function over the JDK's DES. A schedule holds the eight key bytes (the JDK expands
 * them); words are the block's two little-endian 32-bit halves, as BlockCipherCore reads them.
 */
class RoundFunctions {
	static void expandKey(byte[] key, int offset, int[] schedule) {
		for (int i = 0; i < 8; i++) {
			schedule[i] = key[offset + i] & 0xff;
		}
	}

	static void cryptBlock(byte[] block, int[] schedule) {
		des(block, schedule, Cipher.ENCRYPT_MODE);
	}

	static void encipher(int[] words, int[] schedule) {
		crypt(words, schedule, Cipher.ENCRYPT_MODE);
	}

	static void decipher(int[] words, int[] schedule) {
		crypt(words, schedule, Cipher.DECRYPT_MODE);
	}

	private static void crypt(int[] words, int[] schedule, int direction) {
		byte[] block = new byte[8];
		for (int i = 0; i < 8; i++) {
			block[i] = (byte) (words[i >> 2] >>> (8 * (i & 3)));
		}
		des(block, schedule, direction);
		for (int w = 0; w < 2; w++) {
			words[w] = (block[4 * w] & 0xff) | (block[4 * w + 1] & 0xff) << 8 | (block[4 * w + 2] & 0xff) << 16 | (block[4 * w + 3] & 0xff) << 24;
		}
	}

	private static void des(byte[] block, int[] schedule, int direction) {
		byte[] key = new byte[8];
		for (int i = 0; i < 8; i++) {
			key[i] = (byte) schedule[i];
		}
		try {
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(direction, new SecretKeySpec(key, "DES"));
			des.doFinal(block, 0, 8, block, 0);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("DES is not available: " + e.getMessage(), e);
		}
	}
}
