package TelmeTec;

import java.math.BigInteger;
import java.security.GeneralSecurityException;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.jcajce.provider.asymmetric.dsa.DSAUtil;

/**
 * DSA signature of a pre-computed hash of any length (the JDK takes only 20 bytes, so the
 * signing itself is Bouncy Castle's); the signature is DER SEQUENCE { r, s }.
 */
public class DsaSigner extends SignatureProvider
{
	private DsaKey key;

	public void init(DsaKey key)
	{
		this.key = key;
	}

	@Override
	public byte[] sign(byte[] hash, String hashAlgorithm) throws CipherException
	{
		try
		{
			DSASigner signer = new DSASigner();
			signer.init(true, DSAUtil.generatePrivateKeyParameter(key.privateKey));
			BigInteger[] rs = signer.generateSignature(hash);
			return new DERSequence(new ASN1Integer[] { new ASN1Integer(rs[0]), new ASN1Integer(rs[1]) }).getEncoded();
		}
		catch (Exception e)
		{
			throw new CipherException("DSA signing failed: " + CertException.describe(e));
		}
	}

	@Override
	public boolean verify(byte[] hash, String hashAlgorithm, byte[] signature) throws CipherException
	{
		try
		{
			ASN1Sequence rs = ASN1Sequence.getInstance(signature);
			DSASigner verifier = new DSASigner();
			verifier.init(false, DSAUtil.generatePublicKeyParameter(key.publicKey));
			return verifier.verifySignature(hash, ASN1Integer.getInstance(rs.getObjectAt(0)).getValue(),
					ASN1Integer.getInstance(rs.getObjectAt(1)).getValue());
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			return false;
		}
	}
}
