package TelmeTec;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;

/**
 * A certificate: loaded from a certificate file (DER or PEM), or selected in a certificate store
 * (KeyStoreUtil.openStore) with its private key and chain. Its usage flags, extended usages and
 * subject alternative names can be changed while it is writable; they are the extensions it
 * hands to a certificate it signs (getExtensionList).
 */
public class CertEntry
{
	private X509Certificate certificate;
	private PrivateKey privateKey;
	private java.security.cert.Certificate[] chain;
	private String alias = "";
	private KeyStore store;
	private int storeType;
	private String storePath = "";
	private char[] storePassword = CipherSettings.EMPTY_CHARS;
	private boolean writable;
	private int usageFlags = -1;
	private String usage;
	private String subjectAltNames;

	public CertEntry(String file)
	{
		try (InputStream in = new FileInputStream(file))
		{
			certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			chain = new java.security.cert.Certificate[] { certificate };
		}
		catch (IOException | GeneralSecurityException e)
		{
			throw new CertException(e, 303, "Could not load certificate \"" + file + "\": " + e.getMessage());
		}
	}

	/** The certificate of the store (type, data, path) whose alias or subject is subject ("*": the first). */
	public CertEntry(int storeType, byte[] data, String path, String subject)
	{
		this(storeType, data, path, CipherSettings.EMPTY_CHARS, subject);
	}

	/** The certificate of the store file (type, file) opened with password. */
	public CertEntry(int storeType, String file, String password, String subject)
	{
		this(storeType, null, file, password == null ? CipherSettings.EMPTY_CHARS : password.toCharArray(), subject);
	}

	private CertEntry(int storeType, byte[] data, String path, char[] password, String subject)
	{
		this.storeType = storeType;
		storePath = path;
		store = KeyStoreUtil.openStore(storeType, data, path, password);
		storePassword = password;
		try
		{
			for (String name : Collections.list(store.aliases()))
			{
				X509Certificate c = (X509Certificate) store.getCertificate(name);
				if (c != null && (subject.equals("*") || name.equalsIgnoreCase(subject)
					|| c.getSubjectDN().getName().toLowerCase().indexOf(subject.toLowerCase()) >= 0))
				{
					alias = name;
					certificate = c;
					chain = store.getCertificateChain(name) != null ? store.getCertificateChain(name) : new java.security.cert.Certificate[] { c };
					if (store.isKeyEntry(name))
						privateKey = (PrivateKey) store.getKey(name, password);
					return;
				}
			}
		}
		catch (GeneralSecurityException e)
		{
			throw new CertException(e, 305, "Cannot read certificate store: " + CertException.describe(e));
		}
		throw new CertException(272, "Cannot find certificate \"" + subject + "\".");
	}

	private PublicKey publicKey;

	/** An empty entry, filled from a signature's KeyInfo by setEncoded or setPublicKey. */
	public CertEntry()
	{
	}

	/** Makes the DER certificate the entry's certificate. */
	public void setEncoded(byte[] der)
	{
		try
		{
			certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(der));
			chain = new java.security.cert.Certificate[] { certificate };
		}
		catch (GeneralSecurityException e)
		{
			throw new CertException(e, 611, "Failed to parse certificate: " + CertException.describe(e));
		}
	}

	/** A bare public key, for an entry without a certificate. */
	public void setPublicKey(PublicKey key)
	{
		publicKey = key;
	}

	public PublicKey getPublicKey() { return certificate != null ? certificate.getPublicKey() : publicKey; }
	public X509Certificate getX509Certificate() { return certificate; }
	public PrivateKey getPrivateKey() { return privateKey; }
	public Object getKeyData() { return privateKey; }
	public java.security.cert.Certificate[] getChain() { return chain; }
	public String getAlias() { return alias; }
	public String getLabel() { return alias; }
	public String getFriendlyName() { return alias; }
	public boolean hasPrivateKey() { return privateKey != null; }
	public String getSerialNumber() { return certificate.getSerialNumber().toString(16).toUpperCase(); }
	public String getIssuer() { return certificate.getIssuerX500Principal().getName(); }
	public byte[] getModulus() { return unsigned(((java.security.interfaces.RSAPrivateKey) privateKey).getModulus()); }
	public byte[] getPrivateExponent() { return unsigned(((java.security.interfaces.RSAPrivateKey) privateKey).getPrivateExponent()); }
	public boolean isWritable() { return writable; }
	public void setWritable(boolean writable) { this.writable = writable; }

	/** The private key and chain that sign with this certificate, or null without a private key. */
	public KeyStore.PrivateKeyEntry getSigner()
	{
		return privateKey == null ? null : new KeyStore.PrivateKeyEntry(privateKey, chain);
	}

	/** 1 for an RSA key, 2 for a DSA key, else 0. */
	public int getKeyType()
	{
		return getPublicKey() instanceof RSAPublicKey ? 1 : getPublicKey() instanceof DSAPublicKey ? 2 : 0;
	}

	/** A self-signed certificate: its own key verifies it. */
	public boolean isGenerated()
	{
		try
		{
			certificate.verify(certificate.getPublicKey());
			return certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal());
		}
		catch (GeneralSecurityException e)
		{
			return false;
		}
	}

	private void checkWritable()
	{
		if (!writable)
			throw new CertException(273, "The certificate is read-only.");
	}

	/** The key usage bits, bit i for usage i of the extension (digitalSignature is 0). */
	public int getUsageFlags()
	{
		if (usageFlags >= 0)
			return usageFlags;
		boolean[] bits = certificate.getKeyUsage();
		int flags = 0;
		for (int i = 0; bits != null && i < bits.length; i++)
			if (bits[i])
				flags |= 1 << i;
		return flags;
	}

	public void setUsageFlags(int flags)
	{
		checkWritable();
		usageFlags = flags;
	}

	/** The extended key usage object identifiers, comma separated. */
	public String getUsage()
	{
		if (usage != null)
			return usage;
		try
		{
			List<String> ids = certificate.getExtendedKeyUsage();
			return ids == null ? "" : String.join(",", ids);
		}
		catch (GeneralSecurityException e)
		{
			return "";
		}
	}

	public void setUsage(String usage)
	{
		checkWritable();
		this.usage = usage;
	}

	/** The DNS names, e-mail addresses and other names of the subject, comma separated. */
	public String getSubjectAltNames()
	{
		if (subjectAltNames != null)
			return subjectAltNames;
		try
		{
			Collection<List<?>> names = certificate.getSubjectAlternativeNames();
			StringBuilder text = new StringBuilder();
			for (List<?> name : names == null ? Collections.<List<?>>emptyList() : names)
				text.append(text.length() > 0 ? "," : "").append(name.get(1));
			return text.toString();
		}
		catch (GeneralSecurityException e)
		{
			return "";
		}
	}

	public void setSubjectAltNames(String names)
	{
		checkWritable();
		subjectAltNames = names;
	}

	/** The extensions set on this certificate, as those of a certificate it signs. */
	public Vector getExtensionList()
	{
		Vector list = new Vector();
		try
		{
			if (usageFlags >= 0)
				list.add(new Extension(Extension.keyUsage, true, new KeyUsage(Integer.reverse(usageFlags) >>> 24 | (usageFlags & 0x100) << 7).getEncoded()));
			if (usage != null && usage.length() > 0)
			{
				String[] ids = usage.split(",");
				KeyPurposeId[] purposes = new KeyPurposeId[ids.length];
				for (int i = 0; i < ids.length; i++)
					purposes[i] = KeyPurposeId.getInstance(new org.bouncycastle.asn1.ASN1ObjectIdentifier(ids[i].trim()));
				list.add(new Extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purposes).getEncoded()));
			}
			if (subjectAltNames != null && subjectAltNames.length() > 0)
			{
				String[] names = subjectAltNames.split(",");
				GeneralName[] general = new GeneralName[names.length];
				for (int i = 0; i < names.length; i++)
					general[i] = new GeneralName(names[i].indexOf('@') > 0 ? GeneralName.rfc822Name : GeneralName.dNSName, names[i].trim());
				list.add(new Extension(Extension.subjectAlternativeName, false, new GeneralNames(general).getEncoded()));
			}
		}
		catch (IOException e)
		{
			throw new CertException(e, 273, "Invalid certificate extension: " + e.getMessage());
		}
		return list;
	}

	/** Removes the certificate from its store and writes the store back. */
	public void delete()
	{
		if (store == null || !KeyStoreUtil.isKeyStoreType(storeType) || storePath == null || storePath.length() == 0)
			throw new CertException(271, "The certificate is not in a store that can be written.");
		try (FileOutputStream out = new FileOutputStream(storePath))
		{
			store.deleteEntry(alias);
			store.store(out, storePassword);
		}
		catch (IOException | GeneralSecurityException e)
		{
			throw new CertException(e, 304, "Cannot delete certificate: " + CertException.describe(e));
		}
	}

	public byte[] toPem()
	{
		try
		{
			return KeyStoreUtil.pem("CERTIFICATE", certificate.getEncoded()).getBytes(StandardCharsets.US_ASCII);
		}
		catch (GeneralSecurityException e)
		{
			throw new CertException(e, 288, e.getMessage());
		}
	}

	/** The chain as a certificates-only PKCS#7 SignedData (DER). */
	public byte[] toP7b()
	{
		try
		{
			ContentInfo p7 = Pkcs7CertificateStore.newSignedData();
			for (java.security.cert.Certificate c : chain)
				Pkcs7CertificateStore.addCertificate(p7, c.getEncoded());
			return p7.encode();
		}
		catch (GeneralSecurityException e)
		{
			throw new CertException(e, 288, e.getMessage());
		}
	}

	/** The public key as an XML key value (RSAKeyValue or DSAKeyValue). */
	public byte[] toXml()
	{
		StringBuilder xml = new StringBuilder();
		if (getPublicKey() instanceof RSAPublicKey)
		{
			RSAPublicKey k = (RSAPublicKey) getPublicKey();
			xml.append("<RSAKeyValue>").append(xmlValue("Modulus", k.getModulus())).append(xmlValue("Exponent", k.getPublicExponent())).append("</RSAKeyValue>");
		}
		else if (getPublicKey() instanceof DSAPublicKey)
		{
			DSAPublicKey k = (DSAPublicKey) getPublicKey();
			xml.append("<DSAKeyValue>").append(xmlValue("P", k.getParams().getP())).append(xmlValue("Q", k.getParams().getQ()))
				.append(xmlValue("G", k.getParams().getG())).append(xmlValue("Y", k.getY())).append("</DSAKeyValue>");
		}
		else
			throw new CertException(288, "The key of the certificate has no XML form.");
		return xml.toString().getBytes(StandardCharsets.US_ASCII);
	}

	/** The XML KeyInfo content: X509Data with the certificate, or KeyValue when keyValue or there is no certificate. */
	public String toXml(boolean keyValue)
	{
		try
		{
			if (keyValue || certificate == null)
				return "<KeyValue>" + new String(toXml(), StandardCharsets.US_ASCII) + "</KeyValue>";
			return "<X509Data><X509Certificate>" + Base64.getEncoder().encodeToString(certificate.getEncoded()) + "</X509Certificate></X509Data>";
		}
		catch (GeneralSecurityException e)
		{
			throw new CertException(e, 288, e.getMessage());
		}
	}
	private static String xmlValue(String name, java.math.BigInteger value)
	{
		return "<" + name + ">" + Base64.getEncoder().encodeToString(unsigned(value)) + "</" + name + ">";
	}

	/** The value's big-endian bytes without a sign byte. */
	private static byte[] unsigned(java.math.BigInteger value)
	{
		byte[] b = value.toByteArray();
		return b.length > 1 && b[0] == 0 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
	}
}
