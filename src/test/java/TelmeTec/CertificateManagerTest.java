package TelmeTec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Certificate stores and the PKCS#7 store, with the JDK's CertificateFactory and KeyStore as the oracle. */
class CertificateManagerTest
{
	@TempDir
	Path dir;

	static KeyPair rsa = DerStructuresTest.rsa;

	String file(String name) { return dir.resolve(name).toString(); }

	static void storePfx(String file, String alias, X509Certificate cert, String password) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry(alias, rsa.getPrivate(), password.toCharArray(), new java.security.cert.Certificate[] { cert });
		try (FileOutputStream out = new FileOutputStream(file))
		{
			ks.store(out, password.toCharArray());
		}
	}

	static X509Certificate read(String file) throws Exception
	{
		try (FileInputStream in = new FileInputStream(file))
		{
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	@Test
	void createsSelfSignedAndIssuedCertificates() throws Exception
	{
		CertificateManager m = new CertificateManager(null, new Object());
		assertEquals(702, assertThrows(CertException.class, () -> m.createCertificate("CA", 7)).getCode());
		CipherSettings.setUsePlatformSecurityApi(false);
		try
		{
			m.setStoreType(2);
			m.setStorePath(file("made.p12"));
			m.createCertificate("CA", 7);
			m.exportCertificate(file("ca.pem"));
			X509Certificate ca = read(file("ca.pem"));
			assertEquals("CN=CA", ca.getSubjectX500Principal().getName());
			assertEquals(BigInteger.valueOf(7), ca.getSerialNumber());
			ca.verify(ca.getPublicKey());
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new FileInputStream(file("made.p12")), new char[0]);
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initSign((PrivateKey) ks.getKey("CA", new char[0]));
			s.update(new byte[] { 1 });
			byte[] signature = s.sign();
			s.initVerify(ca.getPublicKey());
			s.update(new byte[] { 1 });
			assertTrue(s.verify(signature));

			java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
			m.getProperty("ExportFormat=PKCS8");
			m.exportPrivateKey(file("ca.p8"), "pw");
			org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo p8 = (org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo) new org.bouncycastle.openssl.PEMParser(new java.io.FileReader(file("ca.p8"))).readObject();
			assertArrayEquals(ks.getKey("CA", new char[0]).getEncoded(), p8.decryptPrivateKeyInfo(
				new org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder().build("pw".toCharArray())).getEncoded());
			m.getProperty("ExportFormat=PKCS1");
			m.exportPrivateKey(file("ca.p1"), "pw");
			org.bouncycastle.openssl.PEMEncryptedKeyPair p1 = (org.bouncycastle.openssl.PEMEncryptedKeyPair) new org.bouncycastle.openssl.PEMParser(new java.io.FileReader(file("ca.p1"))).readObject();
			assertArrayEquals(ks.getKey("CA", new char[0]).getEncoded(), p1.decryptKeyPair(
				new org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder().build("pw".toCharArray())).getPrivateKeyInfo().getEncoded());

			m.getProperty("CertUsage=1.3.6.1.5.5.7.3.1");
			m.createCertificate("CN=Leaf, O=Org", 8);
			m.exportCertificate(file("leaf.pem"));
			X509Certificate leaf = read(file("leaf.pem"));
			assertEquals("CN=CA", leaf.getIssuerX500Principal().getName());
			leaf.verify(ca.getPublicKey());
			assertEquals(List.of("1.3.6.1.5.5.7.3.1"), leaf.getExtendedKeyUsage());
			assertEquals(2, m.getCertificate().getChain().length);
		}
		finally
		{
			CipherSettings.setUsePlatformSecurityApi(true);
		}
	}

	@Test
	void listsAndExportsFromPfxAndPem() throws Exception
	{
		X509Certificate one = DerStructuresTest.certificate("CN=One", rsa), two = DerStructuresTest.certificate("CN=Two", rsa);
		storePfx(file("one.p12"), "one", one, "");
		CertificateManager m = new CertificateManager(null, new Object());
		m.setStoreType(2);
		m.setStorePath(file("one.p12"));
		assertEquals("CN=One\tCN=One\ta\ttrue" + System.lineSeparator(), m.listCertificates());

		Files.write(dir.resolve("two.pem"), (KeyStoreUtil.pem("CERTIFICATE", one.getEncoded()) + KeyStoreUtil.pem("CERTIFICATE", two.getEncoded())).getBytes(StandardCharsets.US_ASCII));
		m.setStoreType(6);
		m.setStorePath(file("two.pem"));
		String list = m.listCertificates();
		assertTrue(list.contains("CN=One\tCN=One\ta\tfalse") && list.contains("CN=Two\tCN=Two\ta\tfalse"), list);

		m.openCertificate(file("two.pem"));
		m.getProperty("CertificateOutputFormat=P7B");
		m.exportCertificate(file("one.p7b"));
		try (FileInputStream in = new FileInputStream(file("one.p7b")))
		{
			assertEquals(List.of(one), List.copyOf(CertificateFactory.getInstance("X.509").generateCertificates(in)));
		}
	}

	@Test
	void importsPfxWithItsPassword() throws Exception
	{
		storePfx(file("in.p12"), "in", DerStructuresTest.certificate("CN=Imported", rsa), "secret");
		CertificateManager m = new CertificateManager(null, new Object());
		m.setStoreType(2);
		m.setStorePath(file("store.p12"));
		m.importPfx(file("in.p12"), "secret", "*");
		assertTrue(m.listCertificates().startsWith("CN=Imported\tCN=Imported\ta\ttrue"));
		assertEquals(305, assertThrows(CertException.class, () -> m.importPfx(file("in.p12"), "wrong", "*")).getCode());

		// Deleting from a store opened with a password writes it back under that password.
		new CertEntry(2, file("in.p12"), "secret", "*").delete();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(file("in.p12")), "secret".toCharArray());
		assertEquals(0, ks.size());
	}

	@Test
	void pkcs7StoreFindsCertificatesByName() throws Exception
	{
		X509Certificate one = DerStructuresTest.certificate("CN=One", rsa), two = DerStructuresTest.certificate("CN=Two", rsa);
		byte[] p7 = CertificateFactory.getInstance("X.509").generateCertPath(List.of(one, two)).getEncoded("PKCS7");
		Pkcs7CertificateStore store = new Pkcs7CertificateStore();
		store.load(12, p7, "");
		CertificateInfo info = store.find("two", null);
		assertEquals("CN=Two", info.subject);
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(two.getEncoded()), info.sha1);
		assertArrayEquals(two.getSignature(), info.signatureValue);
		assertEquals("CN=One", store.find("Three", one.getEncoded()).subject);
		assertEquals(272, assertThrows(CryptoException.class, () -> store.find("Three", null)).getCode());

		Files.write(dir.resolve("certs.p7b"), ("-----BEGIN PKCS7-----\r\n" + Base64.getMimeEncoder().encodeToString(p7) + "\r\n-----END PKCS7-----\r\n").getBytes(StandardCharsets.US_ASCII));
		CertificateManager m = new CertificateManager(null, new Object());
		m.setStoreType(11);
		m.setStorePath(file("certs.p7b"));
		String list = m.listCertificates();
		assertTrue(list.startsWith("CN=One\tCN=One\ta\tfalse") && list.contains("CN=Two"), list);
	}
}
