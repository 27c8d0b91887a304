package TelmeTec;

import java.util.Vector;

/**
 * <p>XML digital signature generation and validation.</p>
 *
 * Signs XML with RSA, DSA or HMAC keys and verifies the signatures found in an XML document.
 */
public class XmlSignature extends XmlTransformer
{
  /**
   * These initializers run before the constructor body, so the reset() in the constructor finds
   * these members present.
   */
  private XmlSignatureValidator signatureContext = new XmlSignatureValidator();
  private StringArray signatureList = new StringArray();
  private TextBuffer2 xmlBuffer = new TextBuffer2();
  private KeyBuffer keyBuffer = new KeyBuffer();
  private int state;
  private int relationship;
  private CertEntry signerCert;
  private CertEntry keyInfoCert;
  private Vector objects = new Vector();
  private boolean initialized;
  private SignatureListener listener = null;
  
  
  public XmlSignature(Object listener, Object config)
  {
    super(listener, config);
    // Only a SignatureListener receives events; any other listener object only goes to the
    // superclass.
    if (listener instanceof SignatureListener)
      this.listener = (SignatureListener)listener;
    try
    {
      // Exceptions from reset are ignored so construction cannot fail. initialized is set false
      // afterwards.
      reset();
    }
    catch (CertException e)
    {
    }
    initialized = false;
  }
  
  
  public Vector getObjects()
  {
    // Returns the live reference list that sign() digests. Adding a reference here keeps sign()
    // from adding its default one.
    return signatureContext.references;
  }


  public CertEntry getSignerCert()
  {
    return signerCert;
  }


  public void setSignerCert(CertEntry signerCert1)
  {
    signerCert = signerCert1;
  }


  public CertEntry getKeyInfoCert()
  {
    return keyInfoCert;
  }


  public void setKeyInfoCert(CertEntry keyInfoCert1)
  {
    keyInfoCert = keyInfoCert1;
  }


  public byte[] getKeyBytes()
  {
    return keyBuffer.getBytes();
  }
  
  
  @Override
  protected String getProperty(ConfigOption option) throws CertException
  {
    if (option.isName("SignatureID"))
    {
      // Set branches fall through to the empty-string return at the end.
      if (option.isGet())
        return getSignatureId();
      else
        setSignatureId(option.getValue());
    }
    else if (option.isName("SignatureXML"))
    {
      if (option.isGet())
        return getSignatureXml();
      else
        setSignatureXml(option.getValue());
    }
    else if (option.isName("KeyInfoXML"))
    {
      if (option.isGet())
        return signatureContext.reporter.keyInfoXml.getValue();
      else
        signatureContext.reporter.keyInfoXml.setValue(option.getValue());
    }
    else if (option.isName("KeyName"))
    {
      if (option.isGet())
        return signatureContext.reporter.keyName.getValue();
      else
        signatureContext.reporter.keyName.setValue(option.getValue());
    }
    else if (option.isName("SignatureRelationship"))
    {
      if (option.isGet())
        return relationship + "";
      else
        relationship = option.getIntValue();
    }
    else if (option.isName("SignerCertCount") && option.isGet())
    {
      return signatureContext.reporter.signerCerts.size() + "";
    }
    else if (option.isName("SignerCertEncoded") && option.isGet())
    {
      int i = option.getIndex();

      // An index out of range yields an empty string instead of an exception.
      if (i < 0 || i >= signatureContext.reporter.signerCerts.size())
        return "";

      return signatureContext.reporter.signerCerts.get(i);
    }
    else
    {  
      // Unhandled names go here, and so do sets of SignerCertCount and SignerCertEncoded, which
      // this class only reads.
      return super.getProperty(option);
    }
    return "";
  }


  /**
   * Forwards an error event to the listener, if any.
   */
  @Override
  public void fireError(final int level, final String msg)
  {

    if (listener != null)
      listener.onError(level,msg);
  }


  /**
   * Forwards a SignatureInfo event to the listener, if any.
   */
  public void fireSignatureInfo(final String name, final boolean valid)
  {
    if (listener != null)
      listener.onSignatureInfo(name,valid);
  }


  /**
   * Forwards a status event to the listener, if any.
   */
  @Override
  public void fireStatus(final String message)
  {
    if (listener != null)
      listener.onStatus(message);
  }


  /**
   * Forwards a progress event to the listener, if any.
   */
  @Override
  public void fireProgress(long currentPhase, int min, int max, boolean[] parms)
  {
    if (listener != null)
      listener.onProgress(currentPhase,min,max,parms);
  }
  
  
  public int getCanonicalizationMethod()
  {
    return parseCanonicalization(signatureContext.canonicalMethod.getValue());
  }
  
  
  public String getSignatureAlgorithm()
  {
    return signatureContext.signatureMethod.getValue();
  }
  
  
  public String getSignatureId()
  {
    return signatureContext.signatureId.getValue();
  }
  
  
  public String getSignatureXml()
  {
    return signatureContext.output.getValue();
  }
  
  
  public String getXml()
  {
    return xmlBuffer.getValue();
  }
  
  
  /**
   * Set the canonicalization method to use.
   *
   * @param parameters The canonicalization method to use.
   */
  public void setCanonicalizationMethod(int parameters)
  {
    formatCanonicalization(parameters, canonicalizationText);
    signatureContext.canonicalMethod.setValue(canonicalizationText.getValue());
  }
  
  
  /**
   * Set the signature algorithm to use.
   *
   * @param signatureAlgorithm The signature algorithm to use.
   */
  public void setSignatureAlgorithm(String signatureAlgorithm)
  {
    signatureContext.signatureMethod.setValue(signatureAlgorithm);
  }
  
  
  /**
   * Sets the signatureId used for the signature.
   *
   * @param signatureId The string that will be used in signature Id.
   */
  public void setSignatureId(String signatureId)
  {
    signatureContext.signatureId.setValue(signatureId);
  }
  
  
  /**
   * <p>Set signature we wish to validate.</p>
   *
   * @param signatureXml The signature in XML format.
   */
  public void setSignatureXml(String signatureXml)
  {
    signatureContext.output.setValue(signatureXml);
  }
  
  
  /**
   * <p>Directly set the XML to be signed.</p>
   *
   * @param xml The XML data to sign.
   */
  public void setXml(String xml)
  {
    xmlBuffer.setValue(xml);
  }
  
  
  /**
   * <p>Set key bytes to be used to sign/validate signature.</p>
   *
   * @param bytes The key bytes.
   */
  public void setKeyBytes(byte[] bytes)
  {
    keyBuffer.setBytes(bytes);
  }
  
  
  /**
   * Resets the component state.
   */
  @Override
  public void reset() throws CertException
  {
    super.reset();
    // Ready state is 1. sign() sets 2 while running, and both sign() and verify() leave 0 when
    // done.
    state = 1;
    relationship = 0;

    // Recreate members that are missing
    if (signatureContext == null)
      signatureContext = new XmlSignatureValidator();
    if (signatureList == null)
      signatureList = new StringArray();
    if (keyBuffer == null)
      keyBuffer = new KeyBuffer();
    if (xmlBuffer == null)
      xmlBuffer = new TextBuffer2();
    
    // Drops signatures found by an earlier verify() and the key bytes, so neither carries into the
    // next operation.
    signatureList.clear();
    keyBuffer.clear();

    setMode(2);
    signatureContext.initialize();
    signatureContext.setContext(getContext());
    
    xmlBuffer.setValue("/");
  }
  

  /**
   * Signs the XML using the references in the objects list. If no reference
   * was set, a default one is added for the duration of the call.
   */
  public void sign() throws CertException
  {
    boolean bHashData = false;
    
    state = 2;
    log("Starting to sign XML.");
    
    try
    {
      // Create a default reference if necessary
      bHashData = (signatureContext.references.size() == 0);
      // The default reference is added only when the list is empty. It is removed again in
      // finally, so the caller's list ends as it began.
      if (bHashData)
      {
        DefaultReference reference = new DefaultReference();
        signatureContext.references.add(reference);
      }
      
      // Read source
      if (inputSource == null && !inputFromFile)
        ;
      else
      {
        // Input is read only when a source object or file input is set; otherwise nothing is read
        // here.
        TextBuffer2 buffer = new TextBuffer2();
        readInput(buffer);
        setInputXml(buffer.getValue());
      }
      
      // Digest references
      reportProgress(0, 100, 0, 0);
      // Digests must exist before writeSignature builds SignedInfo. Progress runs digesting 5-45,
      // KeyInfo 50-70, writing 75-95.
      digestReferences();
      
      // Create signature
      buildKeyInfo();
      writeSignature();
      reportProgress(0, 100, 100, 0);
    }
    finally
    {
      log("Finished signing XML.");
      // Runs even when signing throws: state returns to 0, output is restored and the input XML is
      // cleared.
      state = 0;
      
      if (bHashData)
        signatureContext.references.clear();
      
      restoreOutput(getSavedOutput());
      setInputXml("");
    }
  }


  /**
   * Finds all signatures in the XML and verifies each of them.
   */
  public void verify() throws CertException
  {
    state = 1;
    log("Starting to verify signature(s).");
    // Results from an earlier verify() are cleared before any input is read.
    clearResults();
    
    try
    {
      // Read source
      if (inputSource == null && !inputFromFile)
        ;
      else
      {
        TextBuffer2 buffer = new TextBuffer2();
        readInput(buffer);
        setInputXml(buffer.getValue());
      }

      // Find signatures
      reportProgress(0, 100, 0, 0);
      findSignatures();

      // Validate all signatures found
      reportProgress(50, 95, 0, 0);
      // Signature i of n gets progress from 50+45i/n to 50+45(i+1)/n. With n=2 that is 50-72, then
      // 72-95; integer division keeps the ranges adjacent.
      for(int i = 0; i < signatureList.size(); i++)
      {
        // Set up range
        int min = 50 + 45 * i / signatureList.size();
        int max = 50 + 45 * (i + 1) / signatureList.size();

        // Validate signature
        log(formatNumber("Verifying signature {0}:", i));
        setPhaseStart(min);
        setPhaseEnd(max);
        // A failing signature throws out of the loop, so later signatures are not checked.
        verifySignature(signatureList.get(i));
      }
      reportProgress(50, 95, 100, 0);
      reportProgress(0, 100, 100, 0);
    }
    finally
    {
      log("Finished verify signature(s).");
      state = 0;
      restoreOutput(getSavedOutput());
      setInputXml("");
    }
  }

  /**
   * Find signature elements and load them into the signatureList field.
   * Throws if no signature is found.
   */
  private void findSignatures()
  {
    SignatureFinder finder = new SignatureFinder();

    setRangeStart(5);
    setRangeEnd(45);

    finder.setContext(getContext());
    finder.setReporter((ProgressReporter)this);
    finder.findAll(signatureList);
    // Finding no signature is an error with code 606, not an empty result.
    if (signatureList.size() == 0)
      throw new CertException(606, "Cannot find a valid signature in the XML document.");
  }

  /**
   * Parses one signature, fires the SignatureInfo event, then verifies the
   * reference digests and the signature value.
   *
   * @param signature The signature in XML format.
   */
  private void verifySignature(String signature)
  {
    int min = getRangeStart();
    int max = getRangeEnd();

    // Initialize
    if (signerCert == null)
      signerCert = new CertEntry();
    CertEntry certificate = new CertEntry();
    signatureContext.setVerifying(true);

    setResultText("");
    // Each signature overwrites the signature XML, so getSignatureXml returns the last one
    // verified.
    signatureContext.output.setValue(signature);
    reportStep(10, 0);
    signatureContext.validate(this, certificate);
    reportStep(30, 0);

    
    // signerCert is replaced only when the signature supplies one. Otherwise a caller's cert, or
    // an empty one, is used for RSA and DSA.
    if (signatureContext.reporter.signerCertFound)
      signerCert = certificate;
    
    logDetail("Firing SignatureInfo event.");
    // The event fires before any digest is checked, so the listener can still change the
    // references logged next.
    fireSignatureInfo(getSignatureId(), signatureContext.reporter.signerCertFound);
    logDetail("SignatureInfo event has returned. The current references are:");
    signatureContext.logReferences();


    // Validate the references
    setRangeStart(min + (max - min) * 35 / 100);
    setRangeEnd(min + (max - min) * 65 / 100);
    // Runs within 35% to 65% of this signature's range; for 50-72 that is 57-64.
    verifyDigests();

    // Validate the signature
    setRangeStart(min);
    setRangeEnd(max);
    // Runs over the signature's full range again.
    verifySignatureValue();
  }


  /**
   * Verifies the digest values of all references.
   */
  private void verifyDigests()
  {
    log("Verifying digest value for all references.");

    ReferenceDigester digester = new ReferenceDigester();
    digester.setContext(getContext());
    digester.setReporter((ProgressReporter)this);
    digester.verify(signatureContext, getNamespaceSettings(), getOutputSettings());
    log("Finished verifying digest value for all references.");
  }


  /**
   * Verifies the signature value over the canonicalized SignedInfo element,
   * using the signer certificate for RSA and DSA or the key bytes for HMAC.
   */
  private void verifySignatureValue()
  {
    log("Starting to verify signature value.");

    RsaVerifier rsaVerifier = new RsaVerifier(null, new Object());
    DsaVerifier dsaVerifier = new DsaVerifier(null, new Object());
    HmacEngine hmacEngine = new HmacEngine(null, new Object());

    TextBuffer2 buffer = new TextBuffer2();
    Canonicalizer canonicalizer = new Canonicalizer();
    // 0 selects RSA, 1 DSA and 2 HMAC. -1 never reaches the checks below, since unknown methods
    // throw 602.
    int verifier = -1;
    reportStep(70, 0);

    // Canonicalize SignedInfo
    canonicalizer.setContext(getContext());
    // Only the SignedInfo element is canonicalized, using the signature's namespace prefix. These
    // bytes are what the signature value covers.
    canonicalizer.configure(signatureContext.canonicalMethod.getValue(), "SignedInfo", getNamespaceSettings(), getOutputSettings(), signatureContext.signaturePrefix.getValue());
    canonicalizer.process(signatureContext.output.getValue(), true);
    buffer.setValue(canonicalizer.getResult());

    // Select the verifier based on the signature method
    if (matches(signatureContext.signatureMethod.getValue(), "RSA-SHA256"))
    {
      verifier  = 0;
      rsaVerifier.setHashAlgorithm(2);
    }
    else if (matches(signatureContext.signatureMethod.getValue(), "RSA-SHA1"))
    {
      verifier  = 0;
      rsaVerifier.setHashAlgorithm(0);
    }
    else if (matches(signatureContext.signatureMethod.getValue(), "DSA-SHA1"))
    {
      verifier  = 1;
      dsaVerifier.setHashAlgorithm(0);
    }
    else if (matches(signatureContext.signatureMethod.getValue(), "HMAC-SHA1"))
    {
      verifier  = 2;
    }
    else
    {
      throw new CertException(602, formatText("Signature algorithm '{0}' is not supported.", signatureContext.signatureMethod.getValue()));
    }
    
    // Validate signature value
    byte[] bufferBytes = ByteConverter.toBytes(buffer.getValue());
    byte[] hashBytes = ByteConverter.decodeBase64(signatureContext.signatureValue.getValue());
    // RSA and DSA need a certificate, from KeyInfo or setSignerCert. HMAC uses only the key bytes.
    if ((verifier == 0 || verifier == 1) && !hasCertificate(signerCert))
      throw new CertException(611, "Failed to parse certificate: KeyInfo does not contain X509Data or KeyValue.");
    else if (verifier == 0)
    {
      rsaVerifier.setCertificate(signerCert);
      rsaVerifier.setSignature(hashBytes);
      rsaVerifier.setData(bufferBytes);
      if (!rsaVerifier.verify())
        throw new CertException(604, "Failed to verify signature using SignerCert.");
    }
    else if (verifier == 1)
    {
      dsaVerifier.setCertificate(signerCert);
      dsaVerifier.setSignature(hashBytes);
      dsaVerifier.setData(bufferBytes);
      if (!dsaVerifier.verify())
        throw new CertException(604, "Failed to verify signature using SignerCert.");
    }
    else
    {
      TextBuffer2 signatureBuffer = new TextBuffer2();

      hmacEngine.setEncoded(false);
      hmacEngine.setAlgorithm(11);
      
      // Add data and key, then compute
      hmacEngine.setInput(bufferBytes);
      // With no key bytes the key stays unset and the HMAC is still computed.
      if (keyBuffer.length() > 0)
        hmacEngine.setKey(keyBuffer.getBytes());
      hmacEngine.compute();

      // Compare the encoded result with the signature value
      signatureBuffer.setValue(ByteConverter.toBytes(ByteConverter.encodeBase64(hmacEngine.getHash(), false)));
      // Compares base64 text, not decoded bytes.
      if (!signatureBuffer.equalsValue(signatureContext.signatureValue.getValue()))
        throw new CertException(604, "Failed to verify signature.");
    }
    log("Finished verifying signature value.");
    reportStep(90, 0);
  }


  /**
   * Computes the digest values of all references for signing.
   */
  private void digestReferences()
  {
    ReferenceDigester digester = new ReferenceDigester();
    setRangeStart(5);
    setRangeEnd(45);
    digester.setContext(getContext());
    digester.setReporter((ProgressReporter)this);
    digester.digest(signatureContext, getNamespaceSettings(), getOutputSettings());
  }


  /**
   * This routine builds the KeyInfo Tag.
   */
  private void buildKeyInfo()
  {
    // KeyInfo takes progress 50-70, between digesting (5-45) and writing (75-95).
    reportProgress(50, 70, 0, 0);

    addX509Data();
    signatureContext.prepareKeyInfo();
    reportProgress(50, 70, 100, 0);
  }


  /**
   * Adds the KeyInfo certificate data, as X509Data or as KeyValue.
   */
  private void addX509Data()
  {
    if (keyInfoCert != null)
    {
      TextBuffer2 buffer = new TextBuffer2();

      buffer.setValue(keyInfoCert.toXml(false));
      // Line breaks are removed before the XML is stored in KeyInfo.
      buffer.replace("\r\n", "");

      // Certificate XML containing X509Data goes to X509Data; anything else becomes KeyValue.
      // Without keyInfoCert neither is set.
      if (buffer.contains("<X509Data>"))
        signatureContext.reporter.x509Data.setValue(buffer.getValue());
      else
        signatureContext.reporter.keyValue.setValue(buffer.getValue());
    }
  }


  /**
   * This routine writes the signature.
   */
  private void writeSignature()
  {
    SignatureWriter writer = new SignatureWriter();
    setRangeStart(75);
    setRangeEnd(95);
    setWriting(true);
    writer.setContext(getContext());
    writer.setReporter((ProgressReporter)this);
    writer.write(this, xmlBuffer.getValue(),relationship, getNamespaceSettings(), getOutputSettings(), signatureContext, keyInfoCert, keyBuffer);
  }

}
