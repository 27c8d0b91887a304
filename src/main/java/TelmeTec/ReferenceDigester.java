package TelmeTec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Digests the references of a signature over the input document of the context (an
 * EventWriter): the whole document ("") or the element with the Id ("#id"), without the
 * enveloped Signature, canonicalized by the reference's canonicalization transform (C14N when
 * it has none; comments are left out, as for any same-document reference).
 */
class ReferenceDigester
{
	private static final String SIGNATURE = "{http://www.w3.org/2000/09/xmldsig#}Signature";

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

	/** Sets the digest value of each reference. */
	public void digest(XmlSignatureValidator signature, Object namespaceSettings, Object outputSettings)
	{
		for (int i = 0; i < signature.references.size(); i++)
		{
			SignatureReference reference = (SignatureReference) signature.references.get(i);
			reference.setDigestValue(compute(reference, true, namespaceSettings, outputSettings));
			report(i, signature.references.size());
		}
	}

	/** Throws when the digest value of a reference does not match the document. */
	public void verify(XmlSignatureValidator signature, Object namespaceSettings, Object outputSettings)
	{
		for (int i = 0; i < signature.references.size(); i++)
		{
			SignatureReference reference = (SignatureReference) signature.references.get(i);
			String value = compute(reference, false, namespaceSettings, outputSettings);
			if (!value.equals(reference.getDigestValue().replaceAll("\\s", "")))
				throw new CertException(605, "Digest value mismatch for reference \"" + reference.getUri() + "\".");
			report(i, signature.references.size());
		}
	}

	private void report(int done, int count)
	{
		if (reporter != null)
			reporter.reportStep((done + 1) * 100 / count, 0);
	}

	private String compute(SignatureReference reference, boolean signing, Object namespaceSettings, Object outputSettings)
	{
		if (reference.isExternalUri())
			throw new CertException(603, "External reference \"" + reference.getUri() + "\" is not supported.");
		EventWriter document = (EventWriter) context;
		CanonicalXmlWriter writer = new CanonicalXmlWriter(null, new Object());
		StringArray transforms = new StringArray();
		StringArray prefixLists = new StringArray();
		EventWriter.split(reference.getTransforms(), ",", transforms);
		EventWriter.split(reference.getPrefixLists(), ",", prefixLists);

		// The last canonicalization transform decides, with comments left out
		int mode = 0;
		String prefixList = "";
		boolean enveloped = signing;
		for (int i = 0; i < transforms.size(); i++)
		{
			String name = transforms.get(i).trim();
			if (name.equalsIgnoreCase("ENVELOPED"))
				enveloped = true;
			else if (name.toUpperCase().indexOf("C14N") >= 0)
			{
				mode = document.parseCanonicalization(name) & ~1;
				prefixList = i < prefixLists.size() ? prefixLists.get(i).trim() : "";
			}
		}
		writer.setMode(mode);
		writer.writeTag(prefixList);
		writer.setEmitCharacters(!Boolean.FALSE.equals(namespaceSettings));
		writer.setNormalizeNewlines(!Boolean.FALSE.equals(outputSettings));

		BaseHandler chain = null;
		if (enveloped)
		{
			NamespaceTracker remover = new NamespaceTracker(null, writer);
			remover.setFilterList(SIGNATURE);
			remover.setState(1);
			chain = remover;
		}
		if (reference.getUri().length() > 0)
		{
			NamespaceTracker selector = new NamespaceTracker(null, chain != null ? (Object) chain : writer);
			selector.setFilterList("*@Id=" + reference.getUri());
			chain = selector;
		}
		writer.setFilter(chain);
		writer.parse(document.getInputData());

		String canonical = writer.getSavedOutput();
		reference.setXmlElement(canonical);
		try
		{
			String algorithm = reference.getDigestAlgorithm().toUpperCase();
			MessageDigest md = MessageDigest.getInstance(algorithm.startsWith("SHA") && algorithm.indexOf('-') < 0 ? "SHA-" + algorithm.substring(3) : algorithm);
			return Base64.getEncoder().encodeToString(md.digest(canonical.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new CertException(e, 602, "Digest algorithm \"" + reference.getDigestAlgorithm() + "\" is not supported.");
		}
	}
}
