/*
 * Reads and writes an XML digital signature element kept as text in output. validate parses that
 * text strictly, copies the Id, canonicalization and signature methods, prefix list and signature
 * value into the public buffers, and collects one SignatureReference per SignedInfo Reference. It
 * then normalizes the method names, logs everything and hands the element to reporter for
 * verification. buildSignedInfo goes the other way, turning the buffers and references into a
 * ds:Signature string stored back in output. The two path helpers share scratch, so each result
 * must be used before the next helper call.
 */
package TelmeTec;

import java.util.Vector;

class    XmlSignatureValidator     extends XmlSecurityBase

{
	/**
	 * Work buffer behind elementLocalName and indexedPath; both overwrite it and return its text.
	 */
	private TextBuffer2 scratch = new TextBuffer2();
  public TextBuffer2 signatureId = new TextBuffer2();
  public TextBuffer2 canonicalMethod = new TextBuffer2();
  public TextBuffer2 signatureMethod = new TextBuffer2();
  public TextBuffer2 signatureValue = new TextBuffer2();
  public TextBuffer2 output = new TextBuffer2();
  /**
   * This refers to the inherited signaturePrefix object rather than a copy, so clearing or filling
   * prefixList changes signaturePrefix too.
   */
  public TextBuffer2 prefixList = signaturePrefix;
	/**
	 * Holds SignatureReference objects in document order; validate appends to it and never clears
	 * it.
	 */
	public Vector references = new Vector();
	/**
	 * Verifies parsed signatures and writes the KeyInfo markup when one is built; resetState(true)
	 * leaves its state untouched.
	 */
	public KeyInfoHandler reporter = new KeyInfoHandler();

	public XmlSignatureValidator() 
	{
		reset();
	}
	
/**
	 * Resets the signature state.
	 */
	@Override
	public void reset() 
	{
		this.resetState(false);
		
	}

	/**
	 * Clears the parsed values and references and restores the default method names C14N and
	 * RSA-SHA1. Because validate only appends references, run this between validations of
	 * different signatures.
	 */
	public void resetState(boolean keepLogger) 
	{
		signatureId.clear();
		canonicalMethod.set("C14N");
		signatureMethod.set("RSA-SHA1");
		signatureValue.clear();
		output.clear();
		references.clear();
		prefixList.clear();
		if(!keepLogger) reporter.reset();
	}
	
	/**
	 * Precondition: output holds the signature XML. Method names are normalized after reading and
	 * before logging, so verify sees the normalized values. Its last argument is false only when
	 * the signature method matches HMAC-SHA1.
	 */
	public void validate(XmlTransformer transform, CertEntry cert)
  {
		XmlNavigator sig = new XmlNavigator(null, new Object());
		log("Parsing signature element:");
		log(output.getText());
		sig.setStrict(true);
		sig.load(output.getText());
		readAttribute(sig, "/Signature", "id", signatureId);
		readAttribute(sig, "/Signature/SignedInfo/CanonicalizationMethod", "Algorithm", canonicalMethod);
		readAttribute(sig, "/Signature/SignedInfo/CanonicalizationMethod/InclusiveNamespaces", "PrefixList", prefixList);
		readAttribute(sig, "/Signature/SignedInfo/SignatureMethod", "Algorithm", signatureMethod);
		readText(sig, "/Signature/SignatureValue", signatureValue);
		parseReferences(sig);
		normalizeCanonicalizationMethod(canonicalMethod.getText(), canonicalMethod);
		normalizeSignatureMethod( signatureMethod.getText(), signatureMethod);
		log("Finished parsing signature element:");
		log(concat("SignatureId            =", signatureId.getText()));
		log(concat("CanonicalizationMethod =", canonicalMethod.getText()));
		log(concat("SignatureMethod        =", signatureMethod.getText()));
		log(concat("SignatureValue         =", signatureValue.getText()));
		logReferences();
		reporter.verify(transform, sig, output.getText(), "/Signature", cert, !textEquals(signatureMethod.getText(), "HMAC-SHA1"));
  }
	
	/**
	 * Serializes the buffers and references into a ds:Signature string and overwrites output with
	 * it. Short method names are first mapped to URIs, and reporter's KeyInfo markup is built up
	 * front and appended after SignatureValue.
	 */
	public void buildSignedInfo()
  {
		TextBuffer2 signedInfo = new TextBuffer2();
		TextBuffer2 attributes = new TextBuffer2();
		SignatureReference reference = null;
		TextBuffer2 canonAlgStr = new TextBuffer2();
		TextBuffer2 hashingAlgStr = new TextBuffer2();
		StringArray transformsAlgStr;
		StringArray encodedPrefixElements;
		// Local buffer that shadows the prefixList field; the field is not used here.
		TextBuffer2 prefixList;
		TextBuffer2 deintString;
		TextBuffer2 oneTransformParam;
		TextBuffer2 extraElements = new TextBuffer2();
		int i = 0;
		int j = 0;
		if (signatureId.length() > 0) attributes.set(format("Id=\"{0}\"", signatureId.getText()));
		canonicalizationUri(canonicalMethod.getText(), canonAlgStr);
		signatureMethodUri(signatureMethod.getText(), hashingAlgStr);
		reporter.writeKeyInfo(extraElements, signatureValue.length() > 0);
		signedInfo.append(formatPair("<ds:Signature {0}xmlns:ds=\"{1}\">", attributes.getText(),
		"http://www.w3.org/2000/09/xmldsig#"));
		signedInfo.append("<ds:SignedInfo>");
		signedInfo.append(format("<ds:CanonicalizationMethod Algorithm=\"{0}\"></ds:CanonicalizationMethod>",
		canonAlgStr.getText()));
		signedInfo.append(format("<ds:SignatureMethod Algorithm=\"{0}\"></ds:SignatureMethod>",
		hashingAlgStr.getText()));
		// Each reference becomes one ds:Reference. Its comma-joined transforms and prefix lists
		// are split into arrays, and each transform name is replaced in place by its URI.
		for (i = 0; i < references.size(); i++) 
		{
			reference = (SignatureReference) references.get(i);
			transformsAlgStr = new StringArray();
			encodedPrefixElements = new StringArray();
			deintString = new TextBuffer2();
			split(reference.getTransforms(), ",", transformsAlgStr);
			splitAll(reference.getPrefixLists(), ",", encodedPrefixElements);
			for (j = 0; j < transformsAlgStr.size(); j++) 
			{
				oneTransformParam = new TextBuffer2();
				transformUri(transformsAlgStr.get(j), oneTransformParam);
				transformsAlgStr.set(j, oneTransformParam.getText());
			}
			digestUri(reference.getDigestAlgorithm(), deintString);
			// Internal references get a leading '#', so id1 gives URI="#id1". External ones are
			// written as is, and an empty URI gives URI="".
			if (textLength(reference.getUri()) > 0) 
			{
				if (reference.isExternalUri()) signedInfo.append(format("<ds:Reference URI=\"{0}\">", reference.getUri()));
				else signedInfo.append(format("<ds:Reference URI=\"#{0}\">", reference.getUri()));
			}
			else signedInfo.append("<ds:Reference URI=\"\">");
			signedInfo.append("<ds:Transforms>");
			// The enveloped-signature transform is always written first; the loop below skips it
			// so it appears only once.
			signedInfo.append(format("<ds:Transform Algorithm=\"{0}\"></ds:Transform>", 
			"http://www.w3.org/2000/09/xmldsig#enveloped-signature"));
			for (j = 0; j < transformsAlgStr.size(); j++) 
			{
				if (!textEquals(transformsAlgStr.get(j), 
					"http://www.w3.org/2000/09/xmldsig#enveloped-signature")) 
				{
					signedInfo.append(format("<ds:Transform Algorithm=\"{0}\">",
					transformsAlgStr.get(j)));
					// Prefix lists pair with transforms by position, so they are emitted only when
					// both arrays have the same size, and then only for a non-blank entry.
					if (transformsAlgStr.size() == encodedPrefixElements.size()) 
					{
						prefixList = new TextBuffer2();
						prefixList.set(encodedPrefixElements.get(j));
						prefixList.trim();
						if (prefixList.length() > 0) signedInfo.append(format(
						"<ec:InclusiveNamespaces xmlns:ec=\"http://www.w3.org/2001/10/xml-exc-c14n#\" PrefixList=\"{0}\"/>",
						encodedPrefixElements.get(j)));
					}
					signedInfo.append("</ds:Transform>");
				}
			}
			signedInfo.append("</ds:Transforms>");
			signedInfo.append(format("<ds:DigestMethod Algorithm=\"{0}\"></ds:DigestMethod>",
			deintString.getText()));
			signedInfo.append(format("<ds:DigestValue>{0}</ds:DigestValue>",
			reference.getDigestValue()));
			signedInfo.append("</ds:Reference>");
		}
		signedInfo.append("</ds:SignedInfo>");
		signedInfo.append(format("<ds:SignatureValue>{0}</ds:SignatureValue>", signatureValue.getText()));
		signedInfo.append(extraElements.getText());
		signedInfo.append("</ds:Signature>");
		output.set(signedInfo.getText());
		}
	
	/**
	 * Logs each reference with its index i, counted from 0.
	 */
	public void logReferences () 
	{
		log(formatNumber( "{0} references in the signature:", references.size()));
		for (int i = 0; i < references.size(); i++) 
		{
			SignatureReference reference = (SignatureReference) references.get(i);
			log(formatNumber("Reference {0}:", i));
			log(concat("XMLElement      =", reference.getXmlElement()));
			log(concat("URI             =", reference.getUri()));
			log(concat("DigestAlgorithm =", reference.getDigestAlgorithm()));
			log(concat("DigestValue     =", reference.getDigestValue()));
			log(concat("Transforms      =", reference.getTransforms()));
		}
	}
	
	/**
	 * Walks the SignedInfo children by position. The navigator is moved back to SignedInfo on
	 * every pass, because reading a reference moves it away and elementLocalName looks at the
	 * current node's children.
	 */
	private void parseReferences(XmlNavigator sig)  
	{
		String signedInfoPrefix = "/Signature/SignedInfo";
		// Look for the SignedInfo element to parse;
		if (sig.hasNode(signedInfoPrefix)) 
		{
			sig.moveTo(signedInfoPrefix);
			
			int numSubElements = sig.childCount();
			for (int i = 0; i< numSubElements; i++) 
			{
				sig.moveTo(signedInfoPrefix);
				
				if (textEquals(elementLocalName(sig, i),
				"Reference")) 
				{
					SignatureReference reference = new SignatureReference();
					TextBuffer2 referencePrefix = new TextBuffer2();
					TextBuffer2 referenceURI = new TextBuffer2();
					TextBuffer2 xmlDigestAlgorithm = new TextBuffer2();
					TextBuffer2 digestValue = new TextBuffer2();
					TextBuffer2 transformAlgs = new TextBuffer2();
					TextBuffer2 encodedInclNamespace = new TextBuffer2();
					TextBuffer2 oneTransformAlg = new TextBuffer2();
					TextBuffer2 oneInclNamespace = new TextBuffer2();
					// Start parsing the Reference information;
					referencePrefix.set( indexedPath(signedInfoPrefix, "/", i));
					readAttribute(sig, referencePrefix.getText(), "URI", referenceURI);
					readAttribute(sig, concat(referencePrefix.getText(),
					"/DigestMethod"), "Algorithm", xmlDigestAlgorithm);
					readText(sig, concat(referencePrefix.getText(),
					"/DigestValue"), digestValue);
					normalizeDigestMethod(xmlDigestAlgorithm.getText(), xmlDigestAlgorithm);
					String transformPath = concat(referencePrefix.getText(), "/Transforms");
					// Transform names and their prefix lists are gathered into two comma-joined
					// strings whose entries line up by position, the form buildSignedInfo splits
					// back apart.
					if (sig.hasNode(transformPath)) 
					{
						sig.moveTo(transformPath);
						int numTransforms = sig.childCount();
						for (int j = 0; j < numTransforms; j++) 
						{
							// Moved back on each pass because moving to a single Transform changes
							// the current node.
							sig.moveTo(concat(referencePrefix.getText(), "/Transforms"));
							if (textEquals(elementLocalName(sig, j),
							"Transform")) 
							{
								TextBuffer2 oneTransformString = new TextBuffer2();
								oneTransformString.set( indexedPath(referencePrefix.getText(), "/Transforms/", j));
								sig.moveTo(oneTransformString.getText());
								readAttribute(sig, oneTransformString.getText(),
								"Algorithm", oneTransformAlg);
								normalizeTransform(oneTransformAlg.getText(), oneTransformAlg);
								String foundTransform = oneTransformAlg.getText();
								if (j > 0) 
								{
									transformAlgs.append(",");
									encodedInclNamespace.append(",");
								}
								transformAlgs.append(foundTransform);
								// Try to look for InclusiveNamespaces below that transform;
								oneTransformString.append( "/InclusiveNamespaces");
								// Cleared so that each transform's entry starts empty, keeping one
								// entry per transform even without InclusiveNamespaces.
								oneInclNamespace.clear();
								readAttribute(sig, oneTransformString.getText(),
								"PrefixList", oneInclNamespace);
								encodedInclNamespace.append(oneInclNamespace.getText());
							}
						}
					}
					reference.setUri(referenceURI.getText());
					reference.setDigestAlgorithm(xmlDigestAlgorithm.getText());
					reference.setDigestValue(digestValue.getText());
					reference.setTransforms(transformAlgs.getText());
					reference.setPrefixLists(encodedInclNamespace.getText());
					
					references.add(reference);
				}
			}
		}
	}
	
/**
 * Returns the name of child pos of the current node with everything up to the first colon removed,
 * so ds:Reference gives Reference. The text lives in scratch until the next helper call.
 */
private String elementLocalName(XmlNavigator sig, int pos)  
	{
		XmlNode node = (XmlNode) sig.children().get(pos);
		scratch.set(node.getName());
		int offset = scratch.indexOf(":");
		if (offset >= 0) scratch.deleteUpTo(offset + 1);
		return scratch.getText();
	}
	
	/**
	 * Builds path + delim + "[" + (index + 1) + "]", so ("/A", "/", 2) gives /A/[3].
	 */
	private String indexedPath(String path, String delim, int index) 
	{
		scratch.set(path);
		scratch.append(delim);
		scratch.append("[");
		scratch.appendNumber(index + 1);
		scratch.append("]");
		return scratch.getText();
	}
}
