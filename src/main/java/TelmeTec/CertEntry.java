package TelmeTec;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * A certificate: here the part the RSA component reads, an X.509 certificate loaded from a
 * file (DER or PEM) and its public key.
 */
public class CertEntry
{
	private X509Certificate certificate;

	public CertEntry(String file)
	{
		try (InputStream in = new FileInputStream(file))
		{
			certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		catch (IOException | GeneralSecurityException e)
		{
			throw new CertException(e, 303, "Could not load certificate \"" + file + "\": " + e.getMessage());
		}
	}

	public PublicKey getPublicKey()
	{
		return certificate.getPublicKey();
	}
}
