package TelmeTec;

import java.security.GeneralSecurityException;
import java.security.Signature;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * PKCS#1 v1.5 RSA signature of a pre-computed hash: the hash goes into a DigestInfo of the named
 * hash algorithm, which is signed raw (the JDK's NONEwithRSA).
 */
public class RsaSigner extends SignatureProvider
{
	private RsaKey key;

	public void init(RsaKey key)
	{
		this.key = key;
	}

	static byte[] digestInfo(byte[] hash, String hashAlgorithm) throws Exception
	{
		String oid = AlgorithmOid.lookupOid(hashAlgorithm.toUpperCase());
		AlgorithmIdentifier algorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid), DERNull.INSTANCE);
		return new DigestInfo(algorithm, hash).getEncoded();
	}

	@Override
	public byte[] sign(byte[] hash, String hashAlgorithm) throws CipherException
	{
		try
		{
			Signature signer = Signature.getInstance("NONEwithRSA");
			signer.initSign(key.privateKey);
			signer.update(digestInfo(hash, hashAlgorithm));
			return signer.sign();
		}
		catch (Exception e)
		{
			throw new CipherException("RSA signing failed: " + CertException.describe(e));
		}
	}

	@Override
	public boolean verify(byte[] hash, String hashAlgorithm, byte[] signature) throws CipherException
	{
		try
		{
			Signature verifier = Signature.getInstance("NONEwithRSA");
			verifier.initVerify(key.publicKey);
			verifier.update(digestInfo(hash, hashAlgorithm));
			return verifier.verify(signature);
		}
		catch (GeneralSecurityException e)
		{
			return false;
		}
		catch (Exception e)
		{
			throw new CipherException("RSA verification failed: " + CertException.describe(e));
		}
	}
}
