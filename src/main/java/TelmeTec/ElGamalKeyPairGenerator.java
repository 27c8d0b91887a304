package TelmeTec;

import java.security.KeyPair;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** Makes ElGamal key pairs of a set size over Bouncy Castle (the JDK has no ElGamal). */
class ElGamalKeyPairGenerator {
	private int keySize = 2048;

	public void setKeySize(int bits) {
		keySize = bits;
	}

	/** A new key; the private part is kept when withPrivate is true. */
	public ElGamalSignature generateKey(boolean withPrivate) {
		KeyPair pair = RsaKeyPairGenerator.generate("ElGamal", keySize, new BouncyCastleProvider());
		ElGamalSignature key = new ElGamalSignature();
		key.publicKey = pair.getPublic();
		key.privateKey = withPrivate ? pair.getPrivate() : null;
		return key;
	}
}
