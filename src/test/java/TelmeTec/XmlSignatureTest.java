package TelmeTec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class XmlSignatureTest
{
	static final String DOC = "<doc xmlns=\"urn:d\" xmlns:p=\"urn:p\">\n  <p:item Id=\"i1\">a &amp; b</p:item>\n  <item>c</item>\n</doc>";
	static KeyPair keys;
	static X509Certificate cert;
	static CertEntry signer;

	@BeforeAll
	static void makeCertificate() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=XML Signer");
		long now = System.currentTimeMillis();
		cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
			new Date(now - 86400000L), new Date(now + 86400000L), name, keys.getPublic())
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		String pem = KeyStoreUtil.pem("CERTIFICATE", cert.getEncoded()) + KeyStoreUtil.pem("PRIVATE KEY", keys.getPrivate().getEncoded());
		signer = new CertEntry(6, pem.getBytes(StandardCharsets.ISO_8859_1), "", "*");
	}

	static Document parse(String xml) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	static boolean jdkValidates(String xml, Key key) throws Exception
	{
		Document doc = parse(xml);
		org.w3c.dom.NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++)
			if (((org.w3c.dom.Element) all.item(i)).hasAttribute("Id"))
				((org.w3c.dom.Element) all.item(i)).setIdAttribute("Id", true);
		DOMValidateContext context = new DOMValidateContext(key, doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
		context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
	}

	static String jdkSigned(boolean x509) throws Exception
	{
		Document doc = parse(DOC);
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		Reference reference = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
			List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		SignedInfo info = factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
			factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), List.of(reference));
		KeyInfoFactory keyInfo = factory.getKeyInfoFactory();
		factory.newXMLSignature(info, keyInfo.newKeyInfo(List.of(x509 ? keyInfo.newX509Data(List.of(cert)) : keyInfo.newKeyValue(keys.getPublic()))))
			.sign(new DOMSignContext(keys.getPrivate(), doc.getDocumentElement()));
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}

	static void verify(String xml)
	{
		XmlSignature signature = new XmlSignature(null, new Object());
		signature.setInputXml(xml);
		signature.verify();
	}

	@Test
	void rsaSignatureValidatesInTheJdk() throws Exception
	{
		XmlSignature signature = new XmlSignature(null, new Object());
		signature.setInputXml(DOC);
		signature.setSignatureAlgorithm("RSA-SHA256");
		signature.setCanonicalizationMethod(2);
		SignatureReference reference = new SignatureReference();
		reference.setUri("#i1");
		reference.setDigestAlgorithm("SHA256");
		reference.setTransforms("EXC_C14N");
		signature.getObjects().add(reference);
		signature.setKeyInfoCert(signer);
		signature.sign();
		String signed = signature.getOutputData();
		assertTrue(signed.contains("<ds:X509Certificate>"));
		assertTrue(jdkValidates(signed, keys.getPublic()));
		verify(signed);
	}

	@Test
	void hmacSignatureValidatesInTheJdk() throws Exception
	{
		byte[] key = "a shared secret key".getBytes(StandardCharsets.US_ASCII);
		XmlSignature signature = new XmlSignature(null, new Object());
		signature.setInputXml(DOC);
		signature.setSignatureAlgorithm("HMAC-SHA1");
		signature.setKeyBytes(key);
		signature.sign();
		assertTrue(jdkValidates(signature.getOutputData(), new SecretKeySpec(key, "HmacSHA1")));
	}

	@Test
	void verifiesTheJdksSignature() throws Exception
	{
		XmlSignature signature = new XmlSignature(null, new Object());
		signature.setInputXml(jdkSigned(true));
		signature.verify();
		assertEquals(cert, signature.getSignerCert().getX509Certificate());
	}

	@Test
	void changedDocumentOrSignatureFails() throws Exception
	{
		String signed = jdkSigned(true);
		assertEquals(605, assertThrows(CertException.class, () -> verify(signed.replace("a &amp; b", "a &amp; c"))).getCode());
		String value = signed.substring(signed.indexOf("<SignatureValue>") + 16, signed.indexOf("</SignatureValue>"));
		String changed = signed.replace(value, (value.charAt(0) == 'A' ? "B" : "A") + value.substring(1));
		assertEquals(604, assertThrows(CertException.class, () -> verify(changed)).getCode());
	}

	@Test
	void keyValueServesAndNoKeyInfoFails() throws Exception
	{
		String signed = jdkSigned(false);
		verify(signed);
		String bare = signed.substring(0, signed.indexOf("<KeyInfo>")) + signed.substring(signed.indexOf("</KeyInfo>") + 10);
		assertEquals(611, assertThrows(CertException.class, () -> verify(bare)).getCode());
	}
}
