package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CmsTest
{
	private static class Recipient
	{
		KeyPair keys;
		X509Certificate cert;
		CertEntry entry;

		Recipient(String algorithm, String name, long serial) throws Exception
		{
			KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm);
			g.initialize(1024);
			keys = g.generateKeyPair();
			X500Name dn = new X500Name("CN=" + name + ", O=Telme Test");
			cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(serial),
					new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), dn, keys.getPublic())
					.build(new JcaContentSignerBuilder(algorithm.equals("RSA") ? "SHA256withRSA" : "SHA256withDSA").build(keys.getPrivate())));
			String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded())
					+ "\n-----END PRIVATE KEY-----\n-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded())
					+ "\n-----END CERTIFICATE-----\n";
			if (algorithm.equals("RSA"))
				entry = new CertEntry(6, pem.getBytes(StandardCharsets.ISO_8859_1), "", "*");
		}
	}

	private static final Recipient ALICE, BOB;

	static
	{
		try
		{
			ALICE = new Recipient("RSA", "Alice", 0x1234567890L);
			BOB = new Recipient("RSA", "Bob", 77);
		}
		catch (Exception e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	private static byte[] data(int n)
	{
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 31 + 7);
		return b;
	}

	private static byte[] encrypt(String as2To, byte[] plain, String oid, int bits) throws Exception
	{
		CmsEncryptingStream s = new CmsEncryptingStream(new ByteArrayInputStream(plain), as2To,
				new byte[][] { ALICE.cert.getEncoded(), BOB.cert.getEncoded() }, 2, oid, bits);
		return s.readAllBytes();
	}

	/** Decrypts through update in pieces of the given size, then finish. */
	private static byte[] decrypt(Recipient r, byte[] enveloped, int piece, DecryptListener listener)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		EnvelopedDataDecryptor d = new EnvelopedDataDecryptor(listener, out::write, r.entry, null, null);
		for (int i = 0; i < enveloped.length; i += piece)
			d.update(enveloped, i, Math.min(piece, enveloped.length - i));
		d.finish();
		return out.toByteArray();
	}

	private static byte[] decryptWithBouncyCastle(Recipient r, byte[] enveloped) throws Exception
	{
		RecipientInformation info = new CMSEnvelopedDataParser(enveloped).getRecipientInfos().get(new JceKeyTransRecipientId(r.cert));
		return info.getContentStream(new JceKeyTransEnvelopedRecipient(r.keys.getPrivate())).getContentStream().readAllBytes();
	}

	@Test
	void encryptsToCertificatesAndDecryptsWithKey() throws Exception
	{
		byte[] plain = data(100000);
		for (String[] alg : new String[][] { { "2.16.840.1.101.3.4.1.42", "256" }, { "1.2.840.113549.3.7", "0" } })
		{
			byte[] enveloped = encrypt("", plain, alg[0], Integer.parseInt(alg[1]));
			assertArrayEquals(plain, decrypt(ALICE, enveloped, 1000, null), alg[0]);
			assertArrayEquals(plain, decrypt(BOB, enveloped, 70000, null), alg[0]);
			assertArrayEquals(plain, decryptWithBouncyCastle(BOB, enveloped), alg[0]);
		}
		// The AS2 receiver name is encrypted ahead of the data.
		byte[] named = decryptWithBouncyCastle(ALICE, encrypt("partner", data(5), "2.16.840.1.101.3.4.1.2", 128));
		assertEquals("partner", new String(named, 0, 7, StandardCharsets.ISO_8859_1));
		assertArrayEquals(data(5), java.util.Arrays.copyOfRange(named, 7, named.length));
	}

	@Test
	void decryptsEnvelopedDataMadeByBouncyCastle() throws Exception
	{
		byte[] plain = data(20000);
		for (ASN1ObjectIdentifier alg : new ASN1ObjectIdentifier[] { CMSAlgorithm.AES128_CBC, CMSAlgorithm.DES_EDE3_CBC })
		{
			// DER with definite lengths, as openssl cms writes by default.
			CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
			g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(BOB.cert));
			g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(ALICE.cert));
			byte[] der = g.generate(new CMSProcessableByteArray(plain), new JceCMSContentEncryptorBuilder(alg).build()).getEncoded();
			assertArrayEquals(plain, decrypt(ALICE, der, 999, null), alg.getId());
			// zlib-compressed enveloped data is inflated first.
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (java.util.zip.DeflaterOutputStream zo = new java.util.zip.DeflaterOutputStream(z))
			{
				zo.write(der);
			}
			assertArrayEquals(plain, decrypt(BOB, z.toByteArray(), 100, null), alg.getId());

			// BER with indefinite lengths and the content in chunks.
			CMSEnvelopedDataStreamGenerator sg = new CMSEnvelopedDataStreamGenerator();
			sg.setBufferSize(4096);
			sg.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(ALICE.cert));
			ByteArrayOutputStream ber = new ByteArrayOutputStream();
			try (java.io.OutputStream os = sg.open(ber, new JceCMSContentEncryptorBuilder(alg).build()))
			{
				os.write(plain);
			}
			assertArrayEquals(plain, decrypt(ALICE, ber.toByteArray(), 333, null), alg.getId());
		}
	}

	@Test
	void wrongCertificateIsReportedWithTheRecipients() throws Exception
	{
		byte[] enveloped = encrypt("", data(100), "1.2.840.113549.3.7", 0);
		Recipient carol = new Recipient("RSA", "Carol", 5);
		String[] error = new String[1];
		StringBuilder recipients = new StringBuilder();
		DecryptListener listener = new DecryptListener()
		{
			public void onRecipientInfo(String issuer, String serial, String algorithm)
			{
				recipients.append(issuer).append('/').append(serial).append(';');
			}

			public void onError(int code, String description)
			{
				error[0] = code + " " + description;
			}
		};
		DecryptionException e = assertThrows(DecryptionException.class, () -> decrypt(carol, enveloped, 4096, listener));
		assertEquals(192, e.getCode());
		assertTrue(error[0].startsWith("201 "), error[0]);
		assertTrue(recipients.toString().contains("/1234567890;"), recipients.toString());
		assertTrue(recipients.toString().contains("CN=Bob"), recipients.toString());
	}

	@Test
	void truncatedDataFails() throws Exception
	{
		byte[] enveloped = encrypt("", data(3000), "2.16.840.1.101.3.4.1.2", 128);
		byte[] cut = java.util.Arrays.copyOf(enveloped, enveloped.length - 40);
		assertEquals(447, assertThrows(DecryptionException.class, () -> decrypt(ALICE, cut, 512, null)).getCode());
	}

	@Test
	void dsaCertificateAndOddKeySizeAreRefused() throws Exception
	{
		byte[] dsa = new Recipient("DSA", "Dave", 9).cert.getEncoded();
		CertException e = assertThrows(CertException.class,
				() -> new CmsEncryptingStream(new ByteArrayInputStream(new byte[1]), "", new byte[][] { dsa }, 1, "1.2.840.113549.3.7", 0));
		assertEquals(199, e.getCode());
		e = assertThrows(CertException.class, () -> encrypt("", data(1), "2.16.840.1.101.3.4.1.2", 100));
		assertEquals(194, e.getCode());
	}
}
