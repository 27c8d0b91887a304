package TelmeTec;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A certificate store of the certificate manager, over a java.security.KeyStore opened by
 * KeyStoreUtil.openStore from the store type, data and path. The store itself has no password;
 * key entries are protected by the password given with them. Changes are written back to the
 * path.
 */
abstract class CertStore
{
	protected int type;
	protected byte[] data;
	protected String path;
	protected KeyStore store;

	void configure(int type, byte[] data, String path)
	{
		this.type = type;
		this.data = data;
		this.path = path;
		store = KeyStoreUtil.openStore(type, data, path, CipherSettings.EMPTY_CHARS);
	}

	/** Logs each certificate; the flag tells whether its private key is in the store. */
	void listCertificates(CertificateManager manager) throws GeneralSecurityException
	{
		for (String alias : Collections.list(store.aliases()))
		{
			X509Certificate c = (X509Certificate) store.getCertificate(alias);
			if (c != null)
				manager.logEntry(c.getEncoded(), c.getSubjectDN().getName(), c.getIssuerDN().getName(), c.getSerialNumber().toString(16), store.isKeyEntry(alias));
		}
	}

	/**
	 * Makes a key pair and a certificate for subject (a DN, or a name taken as CN=name) under
	 * the alias subject. It is signed by signer, or by its own key when signer is null.
	 */
	void createCertificate(String subject, int serialNumber, int validityDays, Date notBefore, KeyStore.PrivateKeyEntry signer,
		Vector extensions, String password, int keyLength, String signatureAlgorithm)
	{
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(keyLength);
			KeyPair pair = generator.generateKeyPair();
			Date start = notBefore != null ? notBefore : new Date();
			Date end = new Date(start.getTime() + validityDays * 86400000L);
			X500Name name = new X500Name(subject.indexOf('=') < 0 ? "CN=" + subject : subject);
			X500Name issuer = signer == null ? name : X500Name.getInstance(((X509Certificate) signer.getCertificate()).getSubjectX500Principal().getEncoded());
			PrivateKey signingKey = signer == null ? pair.getPrivate() : signer.getPrivateKey();
			JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serialNumber), start, end, name, pair.getPublic());
			for (int i = 0; i < extensions.size(); i++)
				builder.addExtension((Extension) extensions.get(i));
			String algorithm = signatureAlgorithm.replace("-", "").toUpperCase() + "with" + signingKey.getAlgorithm();
			X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder(algorithm).build(signingKey)));
			java.security.cert.Certificate[] chain = new java.security.cert.Certificate[signer == null ? 1 : 1 + signer.getCertificateChain().length];
			chain[0] = cert;
			for (int i = 1; i < chain.length; i++)
				chain[i] = signer.getCertificateChain()[i - 1];
			store.setKeyEntry(subject, pair.getPrivate(), password.toCharArray(), chain);
			save();
		}
		catch (Exception e)
		{
			throw new RandomException(e instanceof CertException ? ((CertException) e).getCode() : 287, "Cannot create certificate: " + CertException.describe(e));
		}
	}

	void importKey(String alias, X509Certificate certificate, PrivateKey key, String password, java.security.cert.Certificate[] chain)
	{
		try
		{
			store.setKeyEntry(alias, key, password.toCharArray(), chain != null ? chain : new java.security.cert.Certificate[] { certificate });
			save();
		}
		catch (GeneralSecurityException e)
		{
			throw new RandomException(286, "Cannot import key: " + CertException.describe(e));
		}
	}

	/** Writes the key store to the path; a store held only as data cannot be written back. */
	protected void save()
	{
		if (path == null || path.length() == 0 || !KeyStoreUtil.isKeyStoreType(type))
			throw new RandomException(271, "Store type " + type + " cannot be written.");
		try (FileOutputStream out = new FileOutputStream(path))
		{
			store.store(out, CipherSettings.EMPTY_CHARS);
		}
		catch (IOException | GeneralSecurityException e)
		{
			throw new RandomException(304, "Cannot write to file: " + CertException.describe(e));
		}
	}

	void close()
	{
		store = null;
	}
}
