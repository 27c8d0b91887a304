package TelmeTec;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** A certificate of a PKCS#7 certificate set: kept as read, or given whole as its body. */
class Certificate extends ExtendedCertificateOrCertificate
{
	CertificateBody body;

	byte[] getEncoded()
	{
		return body != null ? body.encoded : toDer();
	}

	@Override
	public void encode(OutputBuffer out)
	{
		if (body != null)
			out.write(body.encoded);
		else
			super.encode(out);
	}

	X509Certificate toX509()
	{
		try
		{
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(getEncoded()));
		}
		catch (CertificateException e)
		{
			throw new CryptoException(271, "Invalid certificate in the PKCS7 data: " + e.getMessage());
		}
	}
}
