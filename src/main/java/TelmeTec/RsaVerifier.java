package TelmeTec;

/** Verifies an RSA signature of data with a certificate: RsaCryptoProcessor under the names XmlSignature uses. */
class RsaVerifier extends RsaCryptoProcessor
{
	public RsaVerifier(Object sink, Object owner)
	{
		super(sink, owner);
	}

	public void setCertificate(CertEntry cert)
	{
		setSignerCertificate(cert);
	}

	public void setData(byte[] data)
	{
		setInputData(data);
	}

	public boolean verify()
	{
		return verifyHash();
	}
}
