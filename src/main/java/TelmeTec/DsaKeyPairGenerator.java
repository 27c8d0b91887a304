package TelmeTec;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

/** Makes DSA key pairs of a set size over the JDK. */
class DsaKeyPairGenerator {
	private int keySize = 2048;

	public void b(int bits) {
		keySize = bits;
	}

	/** A new key; the private part is kept when withPrivate is true. */
	public DsaKey a(boolean withPrivate) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
			generator.initialize(keySize);
			KeyPair pair = generator.generateKeyPair();
			DsaKey key = new DsaKey();
			key.publicKey = (DSAPublicKey) pair.getPublic();
			key.privateKey = withPrivate ? (DSAPrivateKey) pair.getPrivate() : null;
			key.b = CryptoUtil.toUnsignedBytes(key.publicKey.getParams().getQ());
			return key;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new CipherException("DSA key generation failed: " + e.getMessage());
		}
	}
}
