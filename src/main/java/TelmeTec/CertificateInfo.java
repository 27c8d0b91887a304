package TelmeTec;

import java.util.Date;

/** The fields of a certificate found in a store. */
class CertificateInfo
{
	byte[] encoded;
	String issuer;
	String serialNumber;
	Date notBefore;
	Date notAfter;
	String subject;
	String publicKeyAlgorithm;
	int keyUsage;
	String signatureAlgorithm;
	byte[] signatureValue;
	String alias;
	byte[] md5;
	byte[] sha1;
	byte[] sha256;
	String extension;
	boolean flagged;
	/** The X.509 view the CMS encoder reads, filled by decode. */
	TbsCertificate tbsCertificate = new TbsCertificate();

	public void decode(byte[] der)
	{
		tbsCertificate.decodeCertificate(der);
	}

	public void setEncoded(byte[] v) { encoded = v; }
	public void setIssuer(String v) { issuer = v; }
	public void setSerialNumber(String v) { serialNumber = v; }
	public void setNotBefore(Date v) { notBefore = v; }
	public void setNotAfter(Date v) { notAfter = v; }
	public void setSubject(String v) { subject = v; }
	public void setPublicKeyAlgorithm(String v) { publicKeyAlgorithm = v; }
	public void setKeyUsage(int v) { keyUsage = v; }
	public void setSignatureAlgorithm(String v) { signatureAlgorithm = v; }
	public void setSignatureValue(byte[] v) { signatureValue = v; }
	public void setAlias(String v) { alias = v; }
	public void setMd5(byte[] v) { md5 = v; }
	public void setSha1(byte[] v) { sha1 = v; }
	public void setSha256(byte[] v) { sha256 = v; }
	public void setExtension(String v) { extension = v; }
	public void setFlagged(boolean v) { flagged = v; }

	/** The certificate's encoding identifies it in its store. */
	public byte[] getHandle()
	{
		return encoded;
	}
}
