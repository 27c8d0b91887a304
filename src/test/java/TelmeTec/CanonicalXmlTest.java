package TelmeTec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import org.junit.jupiter.api.Test;

class CanonicalXmlTest
{
	static final String DOC = "<?xml version=\"1.0\"?>\n<?pi  some   data ?>\n<!-- head -->\n"
		+ "<a:root xmlns:a=\"urn:a\" xmlns:b=\"urn:b\" xmlns=\"urn:d\" z=\"1\" b:y='q\"&amp;&lt;&#9;' a:x=\"2\">\r\n"
		+ "  <child xmlns:a=\"urn:a\" xmlns:c=\"urn:c\"><c:leaf/>x &amp; y &gt; z&#xD;<![CDATA[<cd>]]></child>\n"
		+ "  <!-- inner --><e xmlns=\"\" b:k=\"v\"/>\n</a:root>\n<!-- tail -->";

	static String canonicalize(String method, String element, String prefixList, String xml)
	{
		Canonicalizer c = new Canonicalizer();
		c.configure(method, element, Boolean.TRUE, Boolean.TRUE, prefixList);
		c.process(xml, true);
		return new String(c.getResult().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	static String jdk(String algorithm, String xml) throws Exception
	{
		CanonicalizationMethod m = XMLSignatureFactory.getInstance("DOM").newCanonicalizationMethod(algorithm, (C14NMethodParameterSpec) null);
		OctetStreamData out = (OctetStreamData) m.transform(new OctetStreamData(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), null);
		return new String(out.getOctetStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void canonicalFormsEqualTheJdks() throws Exception
	{
		assertEquals(jdk(CanonicalizationMethod.INCLUSIVE, DOC), canonicalize("C14N", "", "", DOC));
		assertEquals(jdk(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, DOC), canonicalize("C14N_COMMENTS", "", "", DOC));
		assertEquals(jdk(CanonicalizationMethod.EXCLUSIVE, DOC), canonicalize("EXC_C14N", "", "", DOC));
		assertEquals(jdk(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS, DOC), canonicalize("EXC_C14N_COMMENTS", "", "", DOC));
	}
}
