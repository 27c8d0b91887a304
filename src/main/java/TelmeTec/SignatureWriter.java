package TelmeTec;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Writes a new signature: puts the Signature element as the last child of the document element
 * (relationship 0, enveloped) or alone, canonicalizes its SignedInfo in place, signs it with the
 * private key of the certificate (RSA or DSA) or the HMAC key, and writes the result to the
 * output of the signing component.
 */
class SignatureWriter
{
	private Object context;
	private ProgressReporter reporter;

	public void setContext(Object context)
	{
		this.context = context;
	}

	public void setReporter(ProgressReporter reporter)
	{
		this.reporter = reporter;
	}

	public void write(XmlSignature owner, String location, int relationship, Object namespaceSettings, Object outputSettings,
		XmlSignatureValidator signature, CertEntry cert, KeyBuffer key)
	{
		String xml = ((EventWriter) context).getInputData();
		signature.signatureValue.clear();
		signature.buildSignedInfo();

		Canonicalizer canonicalizer = new Canonicalizer();
		canonicalizer.configure(signature.canonicalMethod.getText(), "{http://www.w3.org/2000/09/xmldsig#}SignedInfo",
			namespaceSettings, outputSettings, signature.signaturePrefix.getText());
		canonicalizer.process(relationship == 0 ? insert(xml, signature.output.getText()) : signature.output.getText(), true);
		if (reporter != null)
			reporter.reportStep(50, 0);

		byte[] data = canonicalizer.getResult().getBytes(StandardCharsets.ISO_8859_1);
		signature.signatureValue.set(Base64.getEncoder().encodeToString(sign(signature.signatureMethod.getText(), data, cert, key)));
		signature.buildSignedInfo();
		owner.write(relationship == 0 ? insert(xml, signature.output.getText()) : signature.output.getText());
		if (reporter != null)
			reporter.reportStep(100, 0);
	}

	private static byte[] sign(String method, byte[] data, CertEntry cert, KeyBuffer key)
	{
		if (method.equalsIgnoreCase("HMAC-SHA1"))
		{
			HmacEngine hmac = new HmacEngine(null, new Object());
			hmac.setAlgorithm(11);
			hmac.setInput(data);
			hmac.setKey(key.getBytes());
			hmac.compute();
			return hmac.getHash();
		}
		String algorithm = method.equalsIgnoreCase("RSA-SHA256") ? "SHA256withRSA" : method.equalsIgnoreCase("RSA-SHA1") ? "SHA1withRSA"
			: method.equalsIgnoreCase("DSA-SHA1") ? "SHA1withDSA" : null;
		if (algorithm == null)
			throw new CertException(602, "Signature algorithm '" + method + "' is not supported.");
		PrivateKey privateKey = cert == null ? null : cert.getPrivateKey();
		if (privateKey == null)
			throw new CertException(610, "No certificate with a private key specified for signing.");
		try
		{
			Signature signer = Signature.getInstance(algorithm);
			signer.initSign(privateKey);
			signer.update(data);
			byte[] value = signer.sign();
			if (!algorithm.endsWith("DSA"))
				return value;
			// XML DSA values are r and s side by side, 20 bytes each
			ASN1Sequence rs = ASN1Sequence.getInstance(value);
			byte[] out = new byte[40];
			for (int i = 0; i < 2; i++)
			{
				byte[] n = ASN1Integer.getInstance(rs.getObjectAt(i)).getPositiveValue().toByteArray();
				int length = Math.min(n.length, 20);
				System.arraycopy(n, n.length - length, out, i * 20 + 20 - length, length);
			}
			return out;
		}
		catch (GeneralSecurityException e)
		{
			throw new CertException(e, 602, "Signing failed: " + CertException.describe(e));
		}
	}

	/** The document with the signature as the last child of its document element. */
	private static String insert(String xml, String signature)
	{
		int start = xml.indexOf('<');
		while (start >= 0 && (xml.startsWith("<?", start) || xml.startsWith("<!", start)))
			start = xml.indexOf('>', start) < 0 ? -1 : xml.indexOf('<', xml.indexOf('>', start));
		if (start < 0)
			throw new CertException(601, "The XML has no document element.");
		int nameEnd = start + 1;
		while (nameEnd < xml.length() && " \t\r\n/>".indexOf(xml.charAt(nameEnd)) < 0)
			nameEnd++;
		String name = xml.substring(start + 1, nameEnd);
		int end = xml.lastIndexOf("</" + name);
		if (end > start)
			return xml.substring(0, end) + signature + xml.substring(end);
		int close = xml.indexOf("/>", nameEnd);
		return xml.substring(0, close) + ">" + signature + "</" + name + ">" + xml.substring(close + 2);
	}
}
