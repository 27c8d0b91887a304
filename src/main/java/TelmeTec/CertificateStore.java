package TelmeTec;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

/**
 * A CertStore whose certificates this code reads itself into entries. The helpers give the
 * fields of an entry's certificate.
 */
abstract class CertificateStore extends CertStore
{
	Vector entries = new Vector();
	String alias;
	byte[] selected;

	public abstract void load(int dataType, byte[] data, String path);

	/** A file type (odd types 11 and up) takes the path as its data. */
	@Override
	void configure(int type, byte[] data, String path)
	{
		load(type, type >= 11 && type % 2 == 1 ? ByteArrayUtils.toBytes(path) : data, path);
	}

	@Override
	void listCertificates(CertificateManager manager)
	{
		for (int i = 0; i < entries.size(); i++)
		{
			CertificateEntry entry = (CertificateEntry) entries.get(i);
			manager.logEntry(encoded(entry.certificate), entry.subject, issuerName(entry.certificate), serialNumber(entry.certificate), entry.flagged);
		}
	}

	String subjectName(Certificate c) { return c.toX509().getSubjectDN().getName(); }
	String issuerName(Certificate c) { return c.toX509().getIssuerDN().getName(); }
	String serialNumber(Certificate c) { return c.toX509().getSerialNumber().toString(16); }
	Date notBefore(Certificate c) { return c.toX509().getNotBefore(); }
	Date notAfter(Certificate c) { return c.toX509().getNotAfter(); }
	String publicKeyAlgorithm(Certificate c) { return c.toX509().getPublicKey().getAlgorithm(); }
	String signatureAlgorithm(Certificate c) { return c.toX509().getSigAlgName(); }
	byte[] signatureValue(Certificate c) { return c.toX509().getSignature(); }
	byte[] encoded(Certificate c) { return c.getEncoded(); }

	/** The key usage bits, bit i for the usage i of the extension (digitalSignature is 0). */
	int keyUsage(Certificate c)
	{
		boolean[] usage = c.toX509().getKeyUsage();
		int flags = 0;
		for (int i = 0; usage != null && i < usage.length; i++)
			if (usage[i])
				flags |= 1 << i;
		return flags;
	}

	/** The object identifiers of the extensions, comma separated. */
	String extension(Certificate c)
	{
		X509Certificate x = c.toX509();
		Vector ids = new Vector();
		if (x.getCriticalExtensionOIDs() != null)
			ids.addAll(x.getCriticalExtensionOIDs());
		if (x.getNonCriticalExtensionOIDs() != null)
			ids.addAll(x.getNonCriticalExtensionOIDs());
		return String.join(",", ids);
	}
}
