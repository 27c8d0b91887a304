package TelmeTec;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Runs one XML transform. Types: "XSLT" (the argument is the stylesheet, as XML text or a file
 * name; the option, when set, is the output method), "Indent" (the document written again,
 * indented by the argument's number of spaces), and the canonicalization names of Canonicalizer
 * (C14N, EXC_C14N, ...; the option is the InclusiveNamespaces prefix list).
 */
class XmlFormatter
{
	private String type = "", argument = "", option = "", output = "";
	private boolean preserveWhitespace, normalizeLineEndings;

	public void configure(String type, String argument, boolean preserveWhitespace, boolean normalizeLineEndings, String option)
	{
		this.type = type;
		this.argument = argument == null ? "" : argument;
		this.preserveWhitespace = preserveWhitespace;
		this.normalizeLineEndings = normalizeLineEndings;
		this.option = option == null ? "" : option;
	}

	public void loadFile(String fileName)
	{
		loadXml(read(fileName), true);
	}

	/** Takes the XML and, when run, transforms it. */
	public void loadXml(String xml, boolean run)
	{
		output = xml;
		if (run)
			output = transform(xml);
	}

	public String getOutput()
	{
		return output;
	}

	private String transform(String xml)
	{
		if (normalizeLineEndings)
			xml = xml.replace("\r\n", "\n").replace('\r', '\n');
		if (!preserveWhitespace)
			xml = xml.replaceAll(">\\s+<", "><");
		if (type.toUpperCase().indexOf("C14N") >= 0)
		{
			Canonicalizer c = new Canonicalizer();
			c.configure(type, "", Boolean.TRUE, Boolean.valueOf(normalizeLineEndings), option);
			c.process(xml, true);
			return new String(c.getResult().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		}
		try
		{
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer t;
			if (type.equalsIgnoreCase("XSLT"))
			{
				String stylesheet = argument.indexOf('<') >= 0 ? argument : read(argument);
				t = factory.newTransformer(new StreamSource(new StringReader(stylesheet)));
				if (option.length() > 0)
					t.setOutputProperty(OutputKeys.METHOD, option);
			}
			else if (type.equalsIgnoreCase("Indent"))
			{
				t = factory.newTransformer();
				t.setOutputProperty(OutputKeys.INDENT, "yes");
				t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", argument.length() > 0 ? argument : "2");
			}
			else
				throw new CertException(602, "Transform type '" + type + "' is not supported.");
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			t.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
			return out.toString();
		}
		catch (javax.xml.transform.TransformerException e)
		{
			throw new CertException(e, 601, "Transform failed: " + CertException.describe(e));
		}
	}

	private static String read(String fileName)
	{
		try
		{
			return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new CertException(e, 104, "Cannot read \"" + fileName + "\": " + CertException.describe(e));
		}
	}
}
