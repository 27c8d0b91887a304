package TelmeTec;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Vector;

/**
 * The KeyInfo of a signature: read from a signature being verified (key name, X509Data
 * certificates, RSA KeyValue), or written for a new one.
 */
class KeyInfoHandler
{
	public TextBuffer2 keyInfoXml = new TextBuffer2();
	public TextBuffer2 keyName = new TextBuffer2();
	public TextBuffer2 x509Data = new TextBuffer2();
	public TextBuffer2 keyValue = new TextBuffer2();
	public StringArray signerCerts = new StringArray();
	public boolean signerCertFound;

	public void reset()
	{
		keyInfoXml.clear();
		keyName.clear();
		x509Data.clear();
		keyValue.clear();
		signerCerts.clear();
		signerCertFound = false;
	}

	/**
	 * Reads the KeyInfo below path of the signature in nav; the first certificate (or else the RSA
	 * key value) goes into cert.
	 */
	public void verify(XmlTransformer transform, XmlNavigator nav, String xml, String path, CertEntry cert, boolean needCert)
	{
		signerCerts.clear();
		signerCertFound = false;
		keyInfoXml.clear();
		keyName.clear();
		String keyInfo = path + "/KeyInfo";
		if (!nav.hasNode(keyInfo))
			return;
		nav.moveTo(keyInfo);
		keyInfoXml.set(nav.getXml());
		if (nav.hasNode(keyInfo + "/KeyName"))
		{
			nav.moveTo(keyInfo + "/KeyName");
			keyName.set(nav.getText().trim());
		}
		if (nav.hasNode(keyInfo + "/X509Data"))
		{
			nav.moveTo(keyInfo + "/X509Data");
			Vector children = nav.children();
			for (int i = 0; i < children.size(); i++)
			{
				XmlNode node = (XmlNode) children.get(i);
				if (node.getName().endsWith("X509Certificate"))
					signerCerts.add(node.getText().replaceAll("\\s", ""));
			}
		}
		if (signerCerts.size() > 0)
		{
			cert.setEncoded(Base64.getDecoder().decode(signerCerts.get(0)));
			signerCertFound = true;
		}
		else if (nav.hasNode(keyInfo + "/KeyValue/RSAKeyValue/Modulus"))
		{
			nav.moveTo(keyInfo + "/KeyValue/RSAKeyValue/Modulus");
			BigInteger modulus = new BigInteger(1, Base64.getMimeDecoder().decode(nav.getText().trim()));
			nav.moveTo(keyInfo + "/KeyValue/RSAKeyValue/Exponent");
			BigInteger exponent = new BigInteger(1, Base64.getMimeDecoder().decode(nav.getText().trim()));
			try
			{
				cert.setPublicKey(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent)));
				signerCertFound = true;
			}
			catch (GeneralSecurityException e)
			{
				throw new CertException(e, 611, "Failed to parse the KeyValue: " + CertException.describe(e));
			}
		}
	}

	/** Appends the KeyInfo element (once the signature has a value): the given KeyInfo XML, or one built from the key name, X509Data or KeyValue. */
	public void writeKeyInfo(TextBuffer2 out, boolean hasValue)
	{
		if (!hasValue)
			return;
		if (keyInfoXml.length() == 0 && (keyName.length() > 0 || x509Data.length() > 0 || keyValue.length() > 0))
		{
			TextBuffer2 info = new TextBuffer2();
			info.append("<ds:KeyInfo>");
			if (keyName.length() > 0)
				info.append("<ds:KeyName>" + keyName.getText() + "</ds:KeyName>");
			String data = x509Data.length() > 0 ? x509Data.getText() : keyValue.getText();
			info.append(data.replace("</", "<\u0000").replace("<", "<ds:").replace("<ds:\u0000", "</ds:"));
			info.append("</ds:KeyInfo>");
			keyInfoXml.set(info.getText());
		}
		out.append(keyInfoXml.getText());
	}
}
