package TelmeTec;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/** Makes RSA key pairs of a set size over the JDK. */
class RsaKeyPairGenerator {
	private int keySize = 2048;

	public void b(int bits) {
		keySize = bits;
	}

	/** A new key; the private part is kept when withPrivate is true. */
	public RsaKey a(boolean withPrivate) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(keySize);
			KeyPair pair = generator.generateKeyPair();
			RsaKey key = new RsaKey();
			key.publicKey = (RSAPublicKey) pair.getPublic();
			key.privateKey = withPrivate ? (RSAPrivateKey) pair.getPrivate() : null;
			return key;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new CipherException("RSA key generation failed: " + e.getMessage());
		}
	}
}
