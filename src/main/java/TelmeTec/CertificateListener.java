package TelmeTec;

/** Receives the certificates the certificate manager lists. */
public interface CertificateListener
{
	void certificateFound(byte[] encoded, String subject, String issuer, String serialNumber, boolean hasPrivateKey);

	void certificateListed(byte[] encoded, String subject, String issuer, String serialNumber, int value1, int value2);
}
