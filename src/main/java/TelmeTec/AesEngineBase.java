package TelmeTec;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES block engine over the JDK's AES. A round count, once set, fixes the key length it accepts:
 * 10, 12 or 14 rounds for 16, 24 or 32 key bytes.
 */
class AesEngineBase extends BlockEngine {
	protected int numRounds = 0;

	AesEngineBase() {
		super(null);
	}

	protected void setNumRounds(int rounds) {
		numRounds = rounds;
	}

	public void init(byte[] key, boolean encrypt) throws CryptoException {
		if (numRounds != 0 && key.length / 4 + 6 != numRounds) {
			throw new CryptoException("A " + numRounds + "-round AES engine needs a " + (numRounds - 6) * 32 + "-bit key.");
		}
		try {
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Invalid AES key: " + e.getMessage());
		}
	}
}
