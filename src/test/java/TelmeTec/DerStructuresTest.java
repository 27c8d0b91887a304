package TelmeTec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/** The DER structures decode JDK- and Bouncy Castle-made bytes and encode them back unchanged. */
class DerStructuresTest
{
	static KeyPair rsa = keyPair("RSA", 1024);

	static KeyPair keyPair(String algorithm, int bits)
	{
		try
		{
			KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm);
			g.initialize(bits);
			return g.generateKeyPair();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static X509Certificate certificate(String subject, KeyPair keys) throws Exception
	{
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(subject), BigInteger.TEN, new Date(),
			new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), keys.getPublic());
		b.addExtension(Extension.extendedKeyUsage, false, new org.bouncycastle.asn1.x509.ExtendedKeyUsage(new KeyPurposeId[] { KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth }));
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}

	static byte[] der(ASN1Encodable e) throws Exception
	{
		return e.toASN1Primitive().getEncoded("DER");
	}

	static byte[] encode(Asn1Structure s) throws Exception
	{
		DerOutput out = new DerOutput();
		s.encode(out);
		return out.toByteArray();
	}

	@Test
	void rsaPrivateKeyOfPkcs8() throws Exception
	{
		byte[] key = PrivateKeyInfo.getInstance(rsa.getPrivate().getEncoded()).getPrivateKey().getOctets();
		LocalFileHeader h = new LocalFileHeader();
		assertEquals(key.length, h.decode(key, 0));
		assertTrue(h.complete);
		assertEquals(((RSAPrivateCrtKey) rsa.getPrivate()).getModulus(), new BigInteger(h.versionField.content));
		assertArrayEquals(key, encode(h));

		ASN1Encodable[] fields = new ASN1Encodable[10];
		for (int i = 0; i < 9; i++)
			fields[i] = new org.bouncycastle.asn1.ASN1Integer(i == 0 ? 1 : 100 + i);
		fields[9] = new DERSequence(new DERSequence(new ASN1Encodable[] { fields[1], fields[2], fields[3] }));
		byte[] multiPrime = der(new DERSequence(fields));
		LocalFileHeader m = new LocalFileHeader();
		m.decode(multiPrime, 0);
		assertTrue(m.aesField.isPresent());
		assertArrayEquals(multiPrime, encode(m));
	}

	@Test
	void extendedKeyUsageOfCertificate() throws Exception
	{
		byte[] value = ASN1OctetString.getInstance(certificate("CN=Eku", rsa).getExtensionValue("2.5.29.37")).getOctets();
		ExtendedKeyUsage eku = new ExtendedKeyUsage();
		eku.decode(value, 0);
		assertEquals(2, eku.items.size());
		assertEquals("1.3.6.1.5.5.7.3.1", ((ObjectIdentifier) eku.items.get(0)).value);
		ByteSink out = new ByteSink();
		eku.encode(out);
		assertArrayEquals(value, out.toByteArray());
	}

	@Test
	void safeBagAndAttributesOfPkcs12() throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("bag", rsa.getPrivate(), "pw".toCharArray(), new java.security.cert.Certificate[] { certificate("CN=Bag", rsa) });
		ByteArrayOutputStream p12 = new ByteArrayOutputStream();
		ks.store(p12, "pw".toCharArray());
		AuthenticatedSafe safe = AuthenticatedSafe.getInstance(ASN1OctetString.getInstance(Pfx.getInstance(p12.toByteArray()).getAuthSafe().getContent()).getOctets());
		byte[] bag = null;
		for (org.bouncycastle.asn1.pkcs.ContentInfo ci : safe.getContentInfo())
			if (ci.getContentType().equals(PKCSObjectIdentifiers.data))
				bag = der(ASN1Sequence.getInstance(ASN1OctetString.getInstance(ci.getContent()).getOctets()).getObjectAt(0));
		PkcsContentInfoParser parser = new PkcsContentInfoParser();
		parser.decode(bag, 0);
		assertTrue(parser.complete);
		assertEquals("1.2.840.113549.1.12.10.1.2", parser.contentType.value);
		ByteSink out = new ByteSink();
		parser.encode(out);
		assertArrayEquals(bag, out.toByteArray());

		byte[] attributes = der(SafeBag.getInstance(bag).getBagAttributes());
		Pkcs12AttrSet set = new Pkcs12AttrSet();
		set.decode(new AsnInput(attributes));
		assertEquals(2, set.attributes.size());
		AsnInput encoded = new AsnInput();
		set.encode(encoded);
		assertArrayEquals(attributes, Arrays.copyOf(encoded.getBytes(), encoded.getLength()));
	}

	@Test
	void signedDataOfPkcs7() throws Exception
	{
		List<X509Certificate> certs = List.of(certificate("CN=One", rsa), certificate("CN=Two", rsa));
		byte[] p7 = CertificateFactory.getInstance("X.509").generateCertPath(certs).getEncoded("PKCS7");
		byte[] signedData = der(org.bouncycastle.asn1.cms.ContentInfo.getInstance(p7).getContent());
		AesExtraField sd = new AesExtraField();
		sd.decode(signedData, 0);
		assertTrue(sd.complete);
		assertEquals(2, sd.aesField.elements.size());
		assertFalse(sd.authField.isPresent());
		assertArrayEquals(signedData, encode(sd));
	}

	@Test
	void publicKeysAndSignaturePair() throws Exception
	{
		for (KeyPair keys : new KeyPair[] { rsa, keyPair("DSA", 1024) })
		{
			byte[] spki = keys.getPublic().getEncoded();
			PublicKeyInfo info = new PublicKeyInfo();
			info.decode(new AsnInput(spki));
			AsnInput out = new AsnInput();
			info.encode(out);
			assertArrayEquals(spki, Arrays.copyOf(out.getBytes(), out.getLength()));
			if (keys == rsa)
				assertEquals(((RSAPublicKey) rsa.getPublic()).getModulus(), new BigInteger(((RsaPublicKey) info.key).modulus.data));
			else
			{
				Signature s = Signature.getInstance("SHA256withDSA");
				s.initSign(keys.getPrivate());
				byte[] rs = s.sign();
				PairedBlockRecord pair = new PairedBlockRecord();
				pair.decode(new AsnInput(rs));
				AsnInput encoded = new AsnInput();
				pair.encode(encoded);
				assertArrayEquals(rs, Arrays.copyOf(encoded.getBytes(), encoded.getLength()));
			}
		}
	}

	@Test
	void setsAndSequencesOfElements() throws Exception
	{
		AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
		byte[] algorithms = der(new DERSet(new ASN1Encodable[] { sha256, new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512) }));
		DigestAlgorithmSet set = new DigestAlgorithmSet();
		set.decode(algorithms, 0);
		assertEquals(2, set.elements.size());
		ByteBuffer2 out = new ByteBuffer2();
		set.encode(out);
		assertArrayEquals(algorithms, out.toByteArray());

		byte[] digestInfo = der(new DERSequence(new ASN1Encodable[] { sha256, new DEROctetString(new byte[32]) }));
		ChainedCodec codec = new ChainedCodec();
		assertEquals(digestInfo.length, codec.read(digestInfo, 0));
		out = new ByteBuffer2();
		codec.encode(out);
		assertArrayEquals(digestInfo, out.toByteArray());

		byte[] params = der(new DERSequence(new ASN1Encodable[] { sha256, new DEROctetString(new byte[] { 1 }), new DEROctetString(new byte[] { 2 }) }));
		ChainedFilter filter = new ChainedFilter();
		filter.parse(params, 0);
		assertTrue(filter.thirdStage.complete);
		OutputBuffer filtered = new OutputBuffer();
		filter.encode(filtered);
		assertArrayEquals(params, filtered.toByteArray());

		byte[] pipeline = der(new DERSequence(new ASN1Encodable[] { sha256, new DEROctetString(new byte[] { 1 }), DERNull.INSTANCE,
			new DERTaggedObject(true, 0, new DEROctetString(new byte[] { 3 })) }));
		CodecPipeline p = new CodecPipeline();
		assertEquals(pipeline.length, p.read(pipeline, 0));
		assertTrue(p.compression.isEnabled());
		out = new ByteBuffer2();
		p.encode(out);
		assertArrayEquals(pipeline, out.toByteArray());
	}

	@Test
	void recipientInfoCertificateSetAndKeySequence() throws Exception
	{
		X509Certificate one = certificate("CN=One", rsa), two = certificate("CN=Two", rsa);
		byte[] certs = der(new DERSet(new ASN1Encodable[] { org.bouncycastle.asn1.x509.Certificate.getInstance(one.getEncoded()),
			org.bouncycastle.asn1.x509.Certificate.getInstance(two.getEncoded()) }));
		CertificateSet set = new CertificateSet();
		set.decode(new PacketBuffer2(certs));
		assertEquals(2, set.size());
		PacketBuffer2 out = new PacketBuffer2();
		set.encode(out);
		assertArrayEquals(certs, Arrays.copyOf(out.getBytes(), out.getLength()));

		byte[] recipient = der(new org.bouncycastle.asn1.cms.KeyTransRecipientInfo(
			new org.bouncycastle.asn1.cms.RecipientIdentifier(new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(new X500Name("CN=One"), BigInteger.TEN)),
			new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), new DEROctetString(new byte[] { 9, 8, 7 })));
		CompositeSerializer info = new CompositeSerializer();
		info.deserialize(new PacketBuffer2(recipient));
		assertArrayEquals(new byte[] { 9, 8, 7 }, info.meta.data);
		out = new PacketBuffer2();
		info.serialize(out);
		assertArrayEquals(recipient, Arrays.copyOf(out.getBytes(), out.getLength()));

		byte[] rsaKey = org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(rsa.getPublic().getEncoded()).getPublicKeyData().getBytes();
		SequenceEncoder key = new SequenceEncoder();
		key.decode(rsaKey, 0);
		assertTrue(key.decoded);
		OutputBuffer encoded = new OutputBuffer();
		key.encode(encoded);
		assertArrayEquals(rsaKey, encoded.toByteArray());
	}

	@Test
	void derLengthFormsAndTags() throws Exception
	{
		byte[] key = PrivateKeyInfo.getInstance(rsa.getPrivate().getEncoded()).getPrivateKey().getOctets();
		assertEquals(0x82, key[1] & 0xff);
		LocalFileHeader partial = new LocalFileHeader();
		int pos = partial.decode(Arrays.copyOf(key, 200), 0);
		assertFalse(partial.complete);
		assertEquals(key.length, partial.decode(key, pos));
		assertTrue(partial.complete);

		byte[] wrongTag = key.clone();
		wrongTag[0] = 0x31;
		assertEquals(223, assertThrows(CertException.class, () -> new LocalFileHeader().decode(wrongTag, 0)).getCode());
		assertEquals(221, assertThrows(CertException.class, () -> new ExtendedKeyUsage().decode(new byte[] { 0x30, (byte) 0x80, 6, 1, 0x2a, 0, 0 }, 0)).getCode());
		assertEquals(222, assertThrows(CertException.class, () -> new ExtendedKeyUsage().decode(new byte[] { 0x30, 4, 6, 3, 0x2a, 3, 4 }, 0)).getCode());

		assertEquals(222, assertThrows(CodecException.class, () -> new PairedBlockRecord().decode(new AsnInput(new byte[] { 0x30, 6, 2, 1, 1, 2, 5, 1 }))).getCode());
		assertEquals(222, assertThrows(CodecException.class, () -> new PairedBlockRecord().decode(new AsnInput(new byte[] { 0x30, 9, 2, 1, 1, 2, 1, 2, 2, 1, 3 }))).getCode());
		assertEquals(223, assertThrows(CodecException.class, () -> new PairedBlockRecord().decode(new AsnInput(new byte[] { 0x31, 6, 2, 1, 1, 2, 1, 2 }))).getCode());

		byte[] unknownBag = der(new DERSequence(new ASN1Encodable[] { new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.3"), new DERTaggedObject(true, 0, DERNull.INSTANCE) }));
		assertEquals(224, assertThrows(CertException.class, () -> new PkcsContentInfoParser().decode(unknownBag, 0)).getCode());

		byte[] big = new byte[300];
		OutputBuffer out = new OutputBuffer();
		out.write(big);
		out.wrap(4);
		assertArrayEquals(new byte[] { 4, (byte) 0x82, 1, 44 }, Arrays.copyOf(out.toByteArray(), 4));

		AsnInput octets = new AsnInput();
		new BinaryValue("", new byte[] { 5, 6 }, false).encode(octets);
		assertArrayEquals(new byte[] { 4, 2, 5, 6 }, Arrays.copyOf(octets.getBytes(), octets.getLength()));
	}

	@Test
	void algorithmNamesToOids()
	{
		assertEquals(NISTObjectIdentifiers.id_sha256.getId(), AlgorithmOid.lookupOid("SHA256"));
		assertEquals(PKCSObjectIdentifiers.des_EDE3_CBC.getId(), AlgorithmOid.lookupOid("3DESCBC"));
		assertEquals("Unknown", AlgorithmOid.lookupOid("Unknown"));
	}
}
