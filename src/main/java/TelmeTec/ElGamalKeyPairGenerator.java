package TelmeTec;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** Makes ElGamal key pairs of a set size over Bouncy Castle (the JDK has no ElGamal). */
class ElGamalKeyPairGenerator {
	private int keySize = 2048;

	public void b(int bits) {
		keySize = bits;
	}

	/** A new key; the private part is kept when withPrivate is true. */
	public ElGamalSignature a(boolean withPrivate) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("ElGamal", new BouncyCastleProvider());
			generator.initialize(keySize);
			KeyPair pair = generator.generateKeyPair();
			ElGamalSignature key = new ElGamalSignature();
			key.publicKey = pair.getPublic();
			key.privateKey = withPrivate ? pair.getPrivate() : null;
			return key;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new CipherException("ElGamal key generation failed: " + e.getMessage());
		}
	}
}
