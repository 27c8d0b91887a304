package TelmeTec;

import java.security.KeyPair;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

/** Makes DSA key pairs of a set size over the JDK. */
class DsaKeyPairGenerator {
	private int keySize = 2048;

	public void setKeySize(int bits) {
		keySize = bits;
	}

	/** A new key; the private part is kept when withPrivate is true. */
	public DsaKey generateKey(boolean withPrivate) {
		KeyPair pair = RsaKeyPairGenerator.generate("DSA", keySize, null);
		DsaKey key = new DsaKey();
		key.publicKey = (DSAPublicKey) pair.getPublic();
		key.privateKey = withPrivate ? (DSAPrivateKey) pair.getPrivate() : null;
		key.qBytes = CryptoUtil.toUnsignedBytes(key.publicKey.getParams().getQ());
		return key;
	}
}
