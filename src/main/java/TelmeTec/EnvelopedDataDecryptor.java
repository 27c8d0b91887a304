/*
 * Streams the decryption of CMS enveloped data into a ContentSink. update takes raw input and
 * holds the first 512 bytes to look for a zlib header, inflating if one is found. It then feeds
 * the pending plus new bytes to a ContentInfoParser that has this object as its EncryptionSink.
 * write takes encrypted content bytes and, on its first call, runs initDecryption to pick a
 * recipient, unwrap the content key and build the symmetric cipher; after that it buffers
 * ciphertext for decryptBlock, which always holds back the last block. finish must follow the last
 * update: it flushes all buffered input and decrypts the held block with padding.
 */
package TelmeTec;

import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Vector;

class EnvelopedDataDecryptor implements EncryptionSink
{
  private Vector       recipients = new Vector();
  private ContentSink  sink = null;
  private ContentInfoParser contentParser = null;
  private SymmetricCipher cipher = null;
  /**
   * Maps attribute-type OIDs to the short names matchIssuer uses when it formats an issuer name.
   */
  protected Hashtable oidNames = new Hashtable();
  /**
   * Count of valid bytes in blockBuffer, the ciphertext held back for doFinal.
   */
  private int blockLength = 0;
  private byte [] blockBuffer = null;
  /**
   * Bytes the parser did not consume in the last update; they are put in front of the next input.
   */
  private byte [] pending = new byte [0];
  private int bufferCount = 0;
  /**
   * Ciphertext collected by write until buffered plus new bytes reach 65536.
   */
  private byte [] inputBuffer = new byte [65536];

  /**
   * While true, input is collected in headerBuffer until at least 0x200 bytes have arrived, so the
   * zlib check sees enough data.
   */
  private boolean   headerPending = true;
  private ByteArrayBuilder headerBuffer = new ByteArrayBuilder();
  private ZlibInflater inflater = null;
  private String  algorithmOid;

  private String recipientSerial;
  private String recipientSubject = "";

  /**
   * Reused scratch buffer in which decryptBlock joins the held block with new ciphertext.
   */
  private ByteArrayBuilder workBuffer = new ByteArrayBuilder();
  private DecryptListener listener;

  EnvelopedDataDecryptor (DecryptListener listener, ContentSink target,
    CertEntry recipient, String serial, String subject)
  {
    this.listener = listener;
    sink = target;

    // recipients starts with just this certificate. addRecipient can add more, and initDecryption
    // also tries those by serial number.
    recipients.clear();
    recipients.add (recipient);
    contentParser = new ContentInfoParser (this);
    this.recipientSerial = serial;
    this.recipientSubject = subject;

    LockHelper.put (oidNames, "1.2.840.113549.1.9.1", "E");
    LockHelper.put (oidNames, "2.5.4.3",              "CN");
    LockHelper.put (oidNames, "2.5.4.6",              "C");
    LockHelper.put (oidNames, "2.5.4.7",              "L");
    LockHelper.put (oidNames, "2.5.4.8",              "S");
    LockHelper.put (oidNames, "2.5.4.9",              "STREET");
    LockHelper.put (oidNames, "2.5.4.10",             "O");
    LockHelper.put (oidNames, "2.5.4.11",             "OU");
    LockHelper.put (oidNames, "2.5.4.12",             "T");
    LockHelper.put (oidNames, "2.5.4.17",             "PostalCode");

    // A certificate without a private key is rejected with code 222, since the content key is
    // unwrapped with that key.
    if (recipient == null || !recipient.hasPrivateKey())
    {
      throw new CertException (222,
        "No digital id was specified.");
    }

    // Get recipient info values from the certificate.

    String t = recipient.getSerialNumber();

    // Fails with 201 only when there is no configured serial, no configured subject and no
    // certificate serial, which leaves nothing to match recipient infos against.
    if ((serial == null || serial.length() == 0) &&
      (subject == null || subject.length() == 0) &&
       (t == null || t.length() == 0))
    {
      throw new CertException (201,
        "No recipient info could be matched with this certificate.  Please " +
        "select another certificate or set the RecipientCert configuration.");
    }
  }

  public void addRecipient (CertEntry recipient)
  {
    recipients.add (recipient);
  }

  public String getAlgorithm()
  {
    return algorithmOid;
  }

  public int update
    (byte [] buffer, int offset, int len)
  {
    // Buffer enough bytes to check for a zlib header; compressed
    // content is inflated before it is parsed.

    if (headerPending)
    {
      // headerBuffer is null here only after finish has flushed it, so that short buffer goes
      // straight to the zlib check.
      if (headerBuffer != null)
      {
        headerBuffer.append (buffer, offset, len);
        // Returns 0 parsed bytes until 512 bytes have been collected; those are then processed as
        // one buffer.
        if (headerBuffer.length () < 0x200) return 0;
  
        buffer = headerBuffer.toByteArray ();
        offset = 0;
        len = buffer.length;
  
        headerBuffer = null;
      }
  
      if (ZlibUtil.hasZlibHeader (buffer, offset, len))
      {
        inflater = new ZlibInflater();
      }
  
      headerPending = false;
    }

    // Once a zlib header has been seen, every later chunk is inflated as well, so the parser only
    // ever sees inflated bytes.
    if (inflater != null)
    {
      buffer = inflater.inflate (buffer, offset, len);
      offset = 0;
      len    = buffer.length;
    }

    // Unparsed bytes from the previous call go first, so a structure split across calls is parsed
    // whole.
    byte [] newBuf = new byte [pending.length + len];
    System.arraycopy (pending, 0, newBuf, 0, pending.length);
    System.arraycopy (buffer, offset, newBuf, pending.length, len);

    int originalLen = newBuf.length;
    offset = 0;
    len    = originalLen;
    buffer = newBuf;

    // The return value counts bytes of the combined buffer, including carried-over pending bytes;
    // whatever is left unparsed is kept in pending.
    int bytesParsed
      = contentParser.parse (buffer, offset);

    pending = new byte [buffer.length - bytesParsed];
    System.arraycopy (buffer, bytesParsed, pending, 0,
      buffer.length - bytesParsed);

    return bytesParsed;
  }

  public void write (byte [] buffer, int offset, int len)
  {
    // initDecryption reads contentParser.contentInfo, so the cipher is built on the first write
    // rather than at construction.
    if (cipher == null) initDecryption();

    // When buffered plus new bytes would reach the 65536-byte capacity, both are joined and
    // decrypted at once. For example, 65000 buffered plus 600 new gives 65600 bytes passed to
    // decryptBlock and an empty buffer. Otherwise the bytes are only appended.
    if (bufferCount + len >= inputBuffer.length)
    {
      byte [] newBuf = new byte [bufferCount + len];

      System.arraycopy (inputBuffer, 0, newBuf, 0, 
        bufferCount);
      System.arraycopy (buffer, offset, newBuf, 
        bufferCount, len);

      // Decrypt the bytes buffered so far.

      decryptBlock (newBuf, 0, newBuf.length);

      bufferCount = 0;
    }
    else
    {
      System.arraycopy
        (buffer, offset, inputBuffer, bufferCount, len);
      bufferCount += len;
    }
  }

  /**
   * Checks a recipient info's issuer against the issuer string and builds a readable name in
   * result[0], which must not be null on entry. An RDN matches when it has attributes and each
   * attribute value occurs as a substring of issuer, and one matching RDN makes the result true.
   * Each attribute is prepended as alias=value, so RDNs CN=A then O=B give "O=B, CN=A"; OIDs
   * without an alias keep their dotted form.
   */
  private static boolean matchIssuer
    (String issuer, IssuerAndSerial issuerName,
     Hashtable oidAliases, String [] result)
  {
    boolean match = false;
    Vector rdns =
      issuerName.issuer.rdnSequence.elements;
    Vector aList;
    boolean oneMatch;

    for (int i = 0; i < rdns.size(); i++)
    {
      aList = ((RelativeName) rdns.get (i)).attributes;
      oneMatch = aList.size() > 0;

      for (int j = 0; j < aList.size(); j++)
      {
        AttributeValue tv = (AttributeValue) aList.get (j);
        String oid = tv.type.value;
        String value = "";

        // Tag 30 is a BMPString.

        if (tv.value.tag == 30)
        {
          value = TextUtil.decode
            (tv.value.data, "UTF-16BE");
        }
        else value = TextUtil.decodeUtf8 (tv.value.data);

        if (issuer.indexOf (value) == -1)
          oneMatch = false;

        if (LockHelper.get (oidAliases, oid) != null)
           oid = (String) LockHelper.get (oidAliases, oid);

        result [0] = oid + "=" + value
          + (result [0].length() > 0 ? ", " + result [0] : result [0]);
      }

      match |= oneMatch;
    }

    return match;
  }

  private void initDecryption()
  {
    String issuer = ""; 
    BigInteger serialInt = null;

    try
    {
      // A configured serial wins over a configured subject. Either one is resolved into a
      // CertEntry whose issuer and hexadecimal serial number become the preferred match. With
      // neither, at least one recipient certificate must have a serial number, or error 201 is
      // thrown.
      if (recipientSerial == null || recipientSerial.length() <= 0)
      {
        if (recipientSubject == null || recipientSubject.length() <= 0)
        {
          boolean foundErrors = true;
          int index = 0;

          while (foundErrors && index < recipients.size())
          {
            foundErrors &= TextUtil.isEmpty
              (((CertEntry) recipients.get (index)).getSerialNumber());
            index++;
          }

          if (foundErrors)
          {
            throw new CertException (201,
              "No recipient info could be matched with this certificate.  Please " +
              "select another certificate or set the RecipientCert configuration.");
          }
        }
        else
        {
          CertEntry ce = 
            new CertEntry (6, recipientSubject, "", "*");

          issuer = ce.getIssuer();
          serialInt = new BigInteger (ce.getSerialNumber(), 16);
        }
      }
      else
      {
        CertEntry ce = 
          new CertEntry (7, recipientSerial, "", "*");

        issuer = ce.getIssuer();
        serialInt = new BigInteger (ce.getSerialNumber(), 16);
      }

      // Only EnvelopedData whose encrypted content type is the one OID accepted here can be
      // decrypted; anything else fails with 193.
      if (!(contentParser.contentInfo.content.value instanceof EnvelopedData))
      {
        throw new CertException (193,
          "Data is not encrypted data!");
      }
      else
      {
        // Get the enveloped data.

        EnvelopedData ed = (EnvelopedData) contentParser.contentInfo.content.value;

        if (!ed.encryptedContentInfo.contentType.value.equals ("1.2.840.113549.1.7.1"))
        {
          throw new CertException (193,
            "Unrecognized encrypted content type.");
        }

        algorithmOid =
          ed.encryptedContentInfo.contentEncryptionAlgorithm.algorithm.value;

        // The algorithm must be one of the OIDs that are mapped to a cipher further below; any
        // other fails with 194.
        if (!algorithmOid.equals ("1.2.840.113549.3.7")
          && !algorithmOid.equals ("1.2.840.113549.3.2")
          && !algorithmOid.equals ("1.2.840.113549.3.4")
          && !algorithmOid.equals ("1.3.14.3.2.7")
          && !algorithmOid.equals ("2.16.840.1.101.3.4.1.2")
          && !algorithmOid.equals ("2.16.840.1.101.3.4.1.22")
          && !algorithmOid.equals ("2.16.840.1.101.3.4.1.42"))
        {
          throw new CertException (194,
            "Unrecognized encryption algorithm.");
        }

        // Get Initialization Vector, if necessary.

        EncodableBase enc =
          ed.encryptedContentInfo.contentEncryptionAlgorithm.parameters;
        byte [] iv    = null;
        int index = 0;

        // 3DES, DES and AES carry the IV as the raw parameter content, and RC2 wraps it in a
        // parameter structure that is decoded here. RC4 has no IV, so iv stays null for it.
        if (algorithmOid.equals ("1.2.840.113549.3.7") ||
            algorithmOid.equals ("1.3.14.3.2.7") ||
            algorithmOid.startsWith ("2.16.840.1.101.3.4.1"))
          iv = enc.content;
        else if (algorithmOid.equals ("1.2.840.113549.3.2"))
        {
          // Get initialization vector...

          byte [] encoded = enc.toDer();
          rc2Param params = new rc2Param();
          params.decode (encoded);

          iv = params.iv.data;
          params.clear();
        }

        // AES needs a 16-byte IV, and every other algorithm except RC4 needs an 8-byte one. RC4 is
        // exempt from both checks, which also keeps its null iv from being read.
        if (algorithmOid.startsWith ("2.16.840.1.101.3.4.1")
          && iv.length != 16)
        {
            throw new CertException (192,
              "Length of initialization vector must be 16.");
        }

        if ((!algorithmOid.equals ("1.2.840.113549.3.4"))
          && !algorithmOid.startsWith ("2.16.840.1.101.3.4.1")
          && (iv.length != 8))
        {
          throw new CertException (192,
            "Length of initialization vector must be 8.");
        }

        // ---- Recipient Parsing -----------------------------------

        byte [] serial = null;
        byte [] encryptedKey = null;
        RecipientInfo info = null;
        int match = -1;
        int keyMatch = -1;
        String atLine = "";
        String iText = ""; 
        boolean foundIssuer = false;

        if (ed.recipientInfos.size() == 0)
        {
          throw new CertException (192,
            "No RecipientInfos specified!");
        }

        boolean keyFound = false;

        for (int i = 0; i < ed.recipientInfos.size(); i++)
        {
          RecipientInfo current =
            (RecipientInfo) ed.recipientInfos.get (i);

          serial =
            current.issuerAndSerial.serialNumber.data;
          // Serial numbers are compared as byte arrays of unsigned BigIntegers, so a leading sign
          // byte in the encoding does not prevent a match.
          byte [] sInt = new BigInteger
            (1, serial).toByteArray();
          String sText =
            new BigInteger (1, serial).toString(16).toUpperCase();
          // sText is an upper-case hex string padded to even length for messages; serial bytes 0A
          // BC give ABC, which is padded to 0ABC.
          if (sText.length() % 2 == 1)
            sText = "0" + sText;

          String [] msg = new String [] {""};

          keyFound = false;
          foundIssuer = false;

          // A configured serial is tried first and is paired with the last certificate in
          // recipients. Otherwise each recipient certificate that has a serial is tried, and the
          // first one whose issuer also matches ends the search.
          if (serialInt != null &&
            arraysEqual (sInt, serialInt.toByteArray()))
          {
            keyFound = true;
            keyMatch = i;
            match = recipients.size() - 1;
            foundIssuer =
              matchIssuer (issuer, current.issuerAndSerial, oidNames, msg);
          }
          else
          {
            for (int j = 0; j < recipients.size(); j++)
            {
              CertEntry certEntry =
                (CertEntry) recipients.elementAt (j);

              String sn =
                certEntry.getSerialNumber();
              if (!TextUtil.isEmpty (sn))
              {    
                serialInt = new BigInteger (sn, 16);
  
                if (arraysEqual (sInt, serialInt.toByteArray()))
                {
                  keyFound =
                    true;
                  keyMatch = i;
                  match    = j;
                  issuer   = certEntry.getIssuer();
                  foundIssuer =
                    matchIssuer (issuer, current.issuerAndSerial, oidNames, msg);

                  if (foundIssuer) break;
                }
              }
            }
          }

          // When no serial matched, matchIssuer still runs, so msg holds the issuer text that is
          // reported to the listener and added to the error list.
          if (TextUtil.isEmpty (msg [0]))
          { 
            foundIssuer =
              matchIssuer (issuer, current.issuerAndSerial, oidNames, msg);
          }        
                
          if (listener != null)
          {
            listener.onRecipientInfo (msg [0], sText, algorithmOid);
          }

          // A recipient info that matches both serial and issuer is taken at once. Unmatched ones
          // are appended to atLine for the error report.
          if (keyFound && foundIssuer)
          {
            info = (RecipientInfo) ed.recipientInfos.get
              (i);
          
            break;
          }

          atLine += "\r\n" + "Recipient SerialNumber: " + sText + ";  ";
          atLine += "Recipient Issuer: " + msg [0] + "";
        }

        // Fall back to the recipient whose serial number matched.

        if (info == null && keyMatch != -1)
        {
          // keyMatch is the last recipient info whose serial matched; it is used even though its
          // issuer did not match.
          info = (RecipientInfo) ed.recipientInfos.get
            (keyMatch);
        }
          
        // With no usable recipient, the listener gets the detailed list of recipient serials and
        // issuers as error 201, while the exception thrown carries a shorter message.
        if (info == null)
        {
          iText = "This certificate cannot be used to decrypt this message. The " +
                  "message can be decrypted with one of the following certificates:" + atLine;

          if (listener != null)
          {
            listener.onError (201, iText);
          }
            
          throw new CertException (201,
            "This certificate cannot be used to decrypt this message. Check " +
            "the error event for more detailed information.");
        }

        encryptedKey =
          info.encryptedKey.data;

        // match indexes the certificate whose private key unwraps encryptedKey.
        CertEntry key = (CertEntry) recipients.get (match);
        Object privKey = null;  

        String oid =
          info.keyEncryptionAlgorithm.algorithm.value;

        // The content key is unwrapped with RSA: RsaPadding for this OID, or OaepCipher for the
        // next one. Any other key-encryption OID fails with 194.
        if (oid.equals ("1.2.840.113549.1.1.1"))
        {
          // Perform RSA decryption.
          
          encryptedKey = RsaPadding.decrypt (encryptedKey, 
            key.getModulus (), key.getPrivateExponent());
        }
        else if (oid.equals ("1.2.840.113549.1.1.7"))
        {
          OaepCipher crypto =
            new OaepCipher ();
          crypto.init
            ((RsaPrivateKey) KeyUtil.getPrivateKey (key));

          encryptedKey = crypto.decrypt (encryptedKey, true);
        }
        else
        {
          // Algorithm not supported.
          
          throw new CertException (194,
            "Unrecognized secret key encryption algorithm (OID: " + oid + "). " +
            "Please use RSA.");
        }

        // ---- End Recipient Parsing -------------------------------

        SymmetricCipher xCrypto = null;

        if (algorithmOid.equals ("1.2.840.113549.3.7"))
        {
          xCrypto = CryptoUtil.createCipher ("3des");
        }
        else if (algorithmOid.equals ("1.2.840.113549.3.2"))
        {
          xCrypto = CryptoUtil.createCipher ("rc2");
        }
        else if (algorithmOid.equals ("1.3.14.3.2.7"))
        {
          xCrypto = CryptoUtil.createCipher ("des");
        }
        else if (algorithmOid.equals ("1.2.840.113549.3.4"))
        {
          xCrypto = CryptoUtil.createCipher ("rc4");
        }
        else if (algorithmOid.startsWith ("2.16.840.1.101.3.4.1"))
        {
          xCrypto = CryptoUtil.createCipher ("aes");
        }

        CryptoUtil.setMode (xCrypto, 2);
        cipher = xCrypto.init (encryptedKey, iv);

        // blockBuffer holds one cipher block, which is the most that decryptBlock ever keeps back.
        blockBuffer = new byte [cipher.getBlockSize()];
      }
    }
    catch (Exception e)
    {
      // Every failure in this method, including the CertExceptions above, is rethrown as
      // DecryptionException 192 with the cause's message.
      String exStr = "Unable to decrypt message: " +
        CertException.messageOf (e);
        
      throw new DecryptionException (192, exStr);
    }
  }

  public void finish()
  {
    // If fewer than 512 bytes ever arrived, the collected header bytes have not been parsed yet,
    // so they are pushed through update now.
    if (headerPending && headerBuffer != null
      && headerBuffer.length() > 0)
    {
      byte [] buf = headerBuffer.toByteArray();
      headerBuffer = null;

      update (buf, 0, buf.length);
    }

    // Ciphertext still below the write threshold is decrypted before the parser's completeness is
    // checked; an incomplete structure fails with 447.
    if (bufferCount > 0)
       decryptBlock (inputBuffer, 0, bufferCount);
    if (!contentParser.complete)
      throw new DecryptionException
        (447, "No more data.");

    byte [] buffer = null;

    try
    {
      // The held-back final block goes through doFinal, which handles the padding; a failure there
      // is reported as 192.
      buffer = cipher.doFinal
        (blockBuffer, 0, blockLength);
    }
    catch (Exception e)
    {
      throw new DecryptionException
        (192, "Could not decode message.");
    }

    sink.write (buffer, 0, buffer.length);
  }

  // Decrypts all buffered data except the last block, which is kept
  // for the final padded decryption.

  private void decryptBlock
    (byte [] buffer, int offset, int length)
  {
    workBuffer.reset();

    workBuffer.append (blockBuffer, 0, blockLength);
    workBuffer.append (buffer, offset, offset + length);

    // The held bytes are recomputed from the joined total as total % blockSize, or a full block
    // when that is zero, so doFinal always gets a last block. With 8-byte blocks, 8 held plus 20
    // new makes 28, holding 4 and decrypting 24; 8 plus 16 makes 24, holding 8 and decrypting 16.
    blockLength = workBuffer.length() % cipher.getBlockSize();

    blockLength = blockLength > 0 ? blockLength : cipher.getBlockSize();

    byte [] oBuffer = new byte
      [workBuffer.length() - blockLength];

    // The tail is copied to blockBuffer before the update, which keeps it out of this pass.
    System.arraycopy (workBuffer.toByteArray(), oBuffer.length,
      blockBuffer, 0, blockLength);

    int crypted;

    try
    {
      crypted = cipher.update
        (workBuffer.toByteArray(), 0, oBuffer.length, oBuffer, 0);
    }
    catch (Exception e)
    {
      throw new DecryptionException
        (220, "Unknown crypto error: "
          + CertException.messageOf (e));
    }
    
    // Only the byte count that update reports as produced reaches the sink.
    sink.write
      (oBuffer, 0, crypted);
  }

  /**
   * Two nulls are equal; one null, different lengths or any differing byte give false.
   */
  public static boolean arraysEqual
    (byte[] a1, byte[] a2)
  {
    if (a1 == null && a2 == null)
      return true;

    if (a1 == null || a2 == null)
      return false;

    if (a1.length != a2.length)
      return false;

    for (int i = 0; i < a1.length; i++)
    {
      if (a1 [i] != a2 [i]) return false;
    }

    return true;
  }
}
