package TelmeTec;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

/**
 * The default DSA implementation: 2048-bit keys from the JDK, signing and verifying a hash
 * through DsaSigner.
 */
class DsaImplementation extends DsaSignature
{
	private final DsaSigner signer = new DsaSigner();

	@Override
	public byte[] sign(byte[] buffer) throws CryptoException
	{
		return signer.sign(buffer, null);
	}

	@Override
	public DsaKey generateKey(boolean forSignature) throws CryptoException
	{
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
			generator.initialize(2048);
			KeyPair pair = generator.generateKeyPair();
			DsaKey key = new DsaKey();
			key.publicKey = (DSAPublicKey) pair.getPublic();
			key.privateKey = (DSAPrivateKey) pair.getPrivate();
			key.qBytes = CryptoUtil.toUnsignedBytes(key.publicKey.getParams().getQ());
			return key;
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException("DSA key generation failed: " + e.getMessage());
		}
	}

	@Override
	public void setKey(DsaKey key) throws CryptoException
	{
		signer.init(key);
	}

	@Override
	public boolean verify(byte[] hash, byte[] sig) throws CryptoException
	{
		return signer.verify(hash, null, sig);
	}
}
