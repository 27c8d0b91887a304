package TelmeTec;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES algorithm object for the AES stream classes: setMode picks 1 (CBC) or 2 (ECB), and
 * createEngine keys an encrypting block engine.
 */
class Cipher2 {
	private int mode = 1;

	static Cipher2 create(String algorithm) throws CryptoException {
		if (!"aes".equalsIgnoreCase(algorithm)) {
			throw new CryptoException("Cipher algorithm " + algorithm + " is not supported.");
		}
		return new Cipher2();
	}

	static void setMode(Cipher2 cipher, int mode) {
		cipher.mode = mode;
	}

	BlockEngine createEngine(byte[] key, byte[] iv) throws CryptoException {
		try {
			if (mode == 2) {
				Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
				aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
				return new BlockEngine(aes);
			}
			Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return new BlockEngine(aes);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Cannot create the AES engine: " + e.getMessage());
		}
	}
}
