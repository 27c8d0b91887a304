package TelmeTec;

import java.util.Arrays;

/**
 * Triple-DES decrypt transform, the inverse of BlockCipherEngine in CBC (1) and ECB (2): it
 * removes the PKCS7, ANSI X.923 or ISO 10126 padding (None and Zeros are left as they are).
 */
class CbcDecryptor implements CipherInstance {
	private int[] key1 = new int[32];
	private int[] key2 = new int[32];
	private int[] key3 = new int[32];
	private byte[] chainValue = new byte[8];
	private int mode;
	private int padding;

	CbcDecryptor(byte[] key, byte[] iv, int mode, int padding) {
		RoundFunctions.expandKey(key, 0, key1);
		RoundFunctions.expandKey(key, 8, key2);
		if (key.length == 24) {
			RoundFunctions.expandKey(key, 16, key3);
		} else {
			key3 = key1;
		}
		if (iv != null) {
			System.arraycopy(iv, 0, chainValue, 0, Math.min(8, iv.length));
		}
		this.mode = mode;
		this.padding = padding;
	}

	public byte[] doFinal(byte[] input, int offset, int length) throws Exception {
		if (mode != 1 && mode != 2) {
			throw new Exception("Only CBC and ECB data can be decrypted.");
		}
		if (length % 8 != 0) {
			throw new Exception("Length is not a multiple of the block size.");
		}

		byte[] output = new byte[length];
		byte[] block = new byte[8];
		for (int pos = 0; pos < length; pos += 8) {
			System.arraycopy(input, offset + pos, block, 0, 8);
			BlockCipherCore.decryptBlock(block, key1, key2, key3);
			for (int i = 0; i < 8; i++) {
				output[pos + i] = (byte) (mode == 1 ? block[i] ^ chainValue[i] : block[i]);
			}
			System.arraycopy(input, offset + pos, chainValue, 0, 8);
		}

		if (padding == 1 || padding == 3 || length == 0) {
			return output;
		}
		int padLength = output[length - 1] & 0xff;
		boolean valid = padLength >= 1 && padLength <= 8;
		for (int i = length - padLength; valid && i < length - 1; i++) {
			valid = padding == 5 || output[i] == (padding == 2 ? (byte) padLength : 0);
		}
		if (!valid) {
			throw new Exception("Invalid padding.");
		}
		return Arrays.copyOf(output, length - padLength);
	}
}
