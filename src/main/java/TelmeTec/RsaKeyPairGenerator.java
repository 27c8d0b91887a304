package TelmeTec;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/** Makes RSA key pairs of a set size over the JDK. */
class RsaKeyPairGenerator {
	private int keySize = 2048;

	public void setKeySize(int bits) {
		keySize = bits;
	}

	/** A new key; the private part is kept when withPrivate is true. */
	public RsaKey generateKey(boolean withPrivate) {
		KeyPair pair = generate("RSA", keySize, null);
		RsaKey key = new RsaKey();
		key.publicKey = (RSAPublicKey) pair.getPublic();
		key.privateKey = withPrivate ? (RSAPrivateKey) pair.getPrivate() : null;
		return key;
	}

	/** A key pair of the algorithm and size, from provider or, when it is null, the JDK. */
	static KeyPair generate(String algorithm, int bits, Provider provider) {
		try {
			KeyPairGenerator generator = provider == null ? KeyPairGenerator.getInstance(algorithm) : KeyPairGenerator.getInstance(algorithm, provider);
			generator.initialize(bits);
			return generator.generateKeyPair();
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new CipherException(algorithm + " key generation failed: " + e.getMessage());
		}
	}
}
