package TelmeTec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

	@Test
	void subtreeCarriesTheNamespacesInScope()
	{
		String xml = "<r xmlns=\"urn:r\" xmlns:a=\"urn:a\" xmlns:u=\"urn:u\"><x:in xmlns:x=\"urn:x\" a:k=\"1\"><y/></x:in></r>";
		assertEquals("<x:in xmlns=\"urn:r\" xmlns:a=\"urn:a\" xmlns:u=\"urn:u\" xmlns:x=\"urn:x\" a:k=\"1\"><y></y></x:in>",
			canonicalize("C14N", "in", "", xml));
		assertEquals("<x:in xmlns:a=\"urn:a\" xmlns:x=\"urn:x\" a:k=\"1\"><y xmlns=\"urn:r\"></y></x:in>",
			canonicalize("EXC_C14N", "in", "", xml));
		assertEquals("<x:in xmlns:a=\"urn:a\" xmlns:u=\"urn:u\" xmlns:x=\"urn:x\" a:k=\"1\"><y xmlns=\"urn:r\"></y></x:in>",
			canonicalize("EXC_C14N", "in", "u", xml));
		String ancestor = "<r xmlns:u=\"urn:u\"><in><c xmlns:u=\"urn:u\"/></in></r>";
		assertEquals("<in xmlns:u=\"urn:u\"><c></c></in>", canonicalize("EXC_C14N", "in", "u", ancestor));
	}

	@Test
	void redeclarationsAndAttributeOrder() throws Exception
	{
		String xml = "<r xmlns:a=\"urn:z\" xmlns:b=\"urn:y\"><c xmlns:a=\"urn:z\" b:n=\"1\" a:n=\"2\" n=\"3\"><d xmlns:a=\"urn:x\" a:m=\"\"/></c></r>";
		assertEquals(jdk(CanonicalizationMethod.INCLUSIVE, xml), canonicalize("C14N", "", "", xml));
		assertEquals(jdk(CanonicalizationMethod.EXCLUSIVE, xml), canonicalize("EXC_C14N", "", "", xml));
		String letters = "<r a=\"\u010A\u0109\"/>";
		assertEquals(jdk(CanonicalizationMethod.INCLUSIVE, letters), canonicalize("C14N", "", "", letters));
	}

	@Test
	void transformRunsOnTextOrFile(@TempDir Path dir) throws Exception
	{
		String xslt = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"text\"/>"
			+ "<xsl:template match=\"/\">Hello <xsl:value-of select=\"/a/@n\"/></xsl:template></xsl:stylesheet>";
		XmlTransformer transformer = new XmlTransformer(null, new Object());
		TextBuffer2 out = new TextBuffer2();
		transformer.runTransform("<a n=\"text\"/>", "XSLT", xslt, "", out);
		assertEquals("Hello text", out.getText());
		Path file = Files.writeString(dir.resolve("in.xml"), "<a n=\"file\"/>");
		transformer.runTransform(file.toString(), "XSLT", xslt, "", out);
		assertEquals("Hello file", out.getText());
	}
}
