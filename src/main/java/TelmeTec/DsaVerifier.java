package TelmeTec;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Arrays;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;

/** Verifies an XML DSA signature (r and s side by side) of data with a certificate. */
class DsaVerifier
{
	private String hash = "SHA1";
	private CertEntry certificate;
	private byte[] signature = new byte[0], data = new byte[0];

	public DsaVerifier(Object sink, Object lock)
	{
	}

	/** 0 SHA-1, 2 SHA-256. */
	public void setHashAlgorithm(int id)
	{
		hash = id == 2 ? "SHA256" : "SHA1";
	}

	public void setCertificate(CertEntry cert)
	{
		certificate = cert;
	}

	public void setSignature(byte[] value)
	{
		signature = value;
	}

	public void setData(byte[] value)
	{
		data = value;
	}

	public boolean verify()
	{
		try
		{
			int half = signature.length / 2;
			ASN1EncodableVector rs = new ASN1EncodableVector();
			rs.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signature, 0, half))));
			rs.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signature, half, signature.length))));
			Signature verifier = Signature.getInstance(hash + "withDSA");
			verifier.initVerify(certificate.getPublicKey());
			verifier.update(data);
			return verifier.verify(new DERSequence(rs).getEncoded());
		}
		catch (GeneralSecurityException | java.io.IOException e)
		{
			return false;
		}
	}
}
