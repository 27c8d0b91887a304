package TelmeTec;

/** The DER encoding of a certificate given whole. */
class CertificateBody
{
	byte[] encoded;

	public void setEncoded(byte[] encoded)
	{
		this.encoded = encoded;
	}
}
