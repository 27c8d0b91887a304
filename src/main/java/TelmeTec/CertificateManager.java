package TelmeTec;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Vector;

/**
 * Runs certificate store operations for the caller. Only one action runs at a time: a non-zero
 * action marks the manager busy until performAction finishes. Only list actions 2 and 3 do work in
 * performAction.
 */
public class CertificateManager extends BaseRandom
{

   //Private fields
   private int action = 0;
   /**
    * The selected certificate. performAction puts back the value it had on entry, even when the
    * action fails.
    */
   private CertEntry currentCert = null;
   protected String storeName = "";
   /**
    * The default 4 makes createStore pick PlatformCertStore.
    */
   protected int storeType = 4;
   protected byte[] storeData = EMPTY_BYTES;
   protected String storePath = "";
   protected String keyPassword = "";

   //
   private java.lang.StringBuffer output = null;
   /**
    * Passed to the store as the validity period when createCertificate runs.
    */
   private int validityDays =  365;
   private String signatureAlgorithm = "SHA256";
   private Vector certList = new Vector();
   private int keyLength = 2048;
   /**
    * Entry 0 names the certificate output format, and an empty name means PEM. For SSH2PublicKey
    * an optional entry 1 gives the line width.
    */
   private String[] certFormats = new String[] { "" };
   /**
    * Entry 0 names the private key export format, and an empty name means PKCS#12.
    */
   private String[] exportFormats = new String[] { "" };
   private String comment ="";
   private CertificateListener listener = null;

   //Constructor
   public CertificateManager(Object input, Object eventSink)
   {
      super(eventSink);
      if (input instanceof CertificateListener)
         listener = (CertificateListener)input;
   }


   //Private methods

   
   //InterruptCheck
   //This checks if the action has been interrupted
   void checkInterrupt() {
     // A non-zero action means one is running. This records error 301 through setError instead of
     // throwing it.
     synchronized (lock) {
       if (action != 0) 
         //error
         setError(new RandomException(301, "Interrupted."));
     }
   }


   //EnsureIdle
   //This ensures the action is idle, otherwise an exception is thrown
   private void ensureIdle() {
     // Throws 143 while another action runs. Otherwise it raises any exceptions left from earlier
     // before a new action starts.
     synchronized (lock) {
       if (action != 0) {
         throw new RandomException(143,  "Busy performing other action.");
       }
       //Remove any pending exceptions
       throwPendingExceptions();
     }
   }


   //CreateStore
   //Creates a CertStore class based on the store type
   private CertStore createStore() {
      CertStore store = null;

      // Order matters. Types 11 and 12 are tested first, so they get NativeCertStore even when
      // usePlatformSecurityApi is set; they would otherwise fall into the ">= 6" file branch. The
      // flag then overrides types 2, 3 and 6 and up. Types 0, 1 and negatives throw 271 unless the
      // flag is set.
      if (storeType == 11 || storeType == 12){
        store = new NativeCertStore();
      }
      else if (usePlatformSecurityApi || storeType == 5 || storeType == 4) {
        store = new PlatformCertStore();
      }
      else if (storeType == 3 || storeType == 2){
        store = new KeyStoreCertStore();
      }
      else if (storeType >= 6){
        store = new FileCertStore();
      }
      else {
        throw new RandomException(271, "Store type not supported.");
      }

      //assign the properties
      store.configure(storeType, storeData, storePath);
      return store;
   }


   //PerformAction executes the action required from the controls
   public void performAction(int action) {
     //check for interrupt state
     if (action == 0) {
       // Action 0 only asks whether an action is running. It never claims the busy flag.
       checkInterrupt();
       return;
     }

     //Check to ensure no action is being performed
     synchronized (lock) {
       // The idle check and the claim share one synchronized block, so two callers cannot both
       // pass the check. Java monitors are reentrant, so the nested lock in ensureIdle is fine.
       ensureIdle();
       this.action = action;
     }

     // Saved so the finally block can restore the selection whatever the action does.
     CertEntry tempcert = currentCert;
     try {
       switch (action) {
         // Actions 1 and 4 always fail with 702.
         case 1:
         case 4:
           throw new RandomException(702, "Functionality not available");

         case 2: //ListCertificates
           CertStore store = createStore();
           try {
             //Get a list of current certificates
             store.listCertificates(this);
           }
           catch (Exception e) {
             String error = "Cannot get certificate list: " + RandomException.describe(e);
             throw new RandomException(274, error);
           }
           break;

         case 3: //ListCertificateChain
           //Make sure a certificate is currently selected.
           if (currentCert == null) {
             throw new RandomException(274, "Cannot get certificate chain: a certificate has not be selected.");
           }

           java.security.cert.Certificate[] list = null;
           try {
             //Get a copy of the certificate chain of the specified certificate.
             list = currentCert.getChain();
           }
           catch (Exception e) {
             String error = "Cannot get certificate chain: " + RandomException.describe(e);
             throw new RandomException(274, error);
           }

           //Copy the certificates to the list.
           for (int i = 0; i < list.length; i++) {
             // Chain entries that are not X.509 are skipped without a log line.
             if (list[i] instanceof java.security.cert.X509Certificate) {
               X509Certificate cert = (X509Certificate)list[i];
               String issuerDN = "";
               String subjectDN = "";
               String serial= "";
               byte[] encoded = null;

               //
               subjectDN = cert.getSubjectDN().getName();
               issuerDN  =  cert.getIssuerDN().getName();
               // BigInteger gives lowercase hex with no padding, e.g. serial 255 becomes "ff".
               serial = cert.getSerialNumber().toString(16);
               encoded =  cert.getEncoded();

               //log the entry
               logEntryHex(encoded, subjectDN, issuerDN, serial, 0, 0);
             }
           }
           break;
       }
     }
     catch (Exception e) {
       // Errors go to setError. The finally block sets action back to 0 before
       // throwPendingExceptions, so a failed action never leaves the manager busy.
       setError(e);
     }
     finally { //now clean up.
       synchronized (lock) {
         //restore old certificate prior to call
         currentCert = tempcert;

         //restore action and pending exceptions
         this.action = 0;
         throwPendingExceptions();
       }
     }
   }


   //Public methods

   //Public interface
   public byte[] getStoreData()  {
     return storeData;
   }


   public String getStorePath()  {
     return storePath;
   }


   public int getStoreType()    {
     return storeType;
   }


   public CertEntry getCertificate()  {
     return currentCert;
   }


   /**
    * Replaces certList with the selected certificate's extension list. With no selection it
    * returns whatever list was kept last.
    */
   public Vector getCertList()  {
     if (currentCert != null) {
       certList = currentCert.getExtensionList();
     }
     return certList;
   }


   public void setCertificate(CertEntry certificate) {
     currentCert = certificate;
   }


   //SetStoreData
   //This sets the data for the certificate store
   //Parameters:
   // data: The byte form of the certificate store
   public void setStoreData(byte[] data) {
     // A null array throws NullPointerException at data.length.
     loadStoreData(data, 0, data.length);
   }


   //LoadStoreData
   //This loads the data into the store
   //Parameters:
   //  data: The byte form of the certificate store
   //  offset: The offset to start at
   //  length: The numbers of bytes to load
   public void loadStoreData(byte[] data, int offset, int length) {
     storeData = Hash.copy(data, offset, length);
   }


   //SetStorePath
   //Sets the store path of the certificate
   //Parameters:
   //  storePath: The path of the certificate store.
   public void setStorePath(String storePath) {
     this.storePath = storePath;
   }


   //setStoreType
   //Sets the store type of the cert store
   //Parameters:
   //  storeType: The certificate store type
   public void setStoreType(int storeType) {
     this.storeType = storeType;
   }


   //LogEntry
   //Adds an item to the log output.
   public void logEntry(byte[] encoded, String subjectDN, String issuerDN, String serial, boolean flag) {
     if (listener != null)
       listener.certificateFound(encoded, subjectDN, issuerDN, serial, flag);

     // output is only created by listCertificates and listCertificateChain, so logging needs one
     // of those calls to be in progress.
     output.append(subjectDN + '\t' + issuerDN + '\t' + serial + '\t' + flag + SystemInfo.lineSeparator());
   }


   //LogEntryHex
   //Adds an item to the log output (hex values)
   public void logEntryHex(byte[] encoded, String subjectDN, String issuerDN, String serial, int value1, int value2) {
     // The listener is called while holding the lock. The two values are written in hex without
     // padding, e.g. 10 gives "a".
     synchronized (lock) {
       //Call listener
       if (listener != null)  listener.certificateListed(encoded, subjectDN, issuerDN, serial, value1, value2);

       output.append(subjectDN + '\t' + issuerDN + '\t' + serial + '\t' + Integer.toHexString(value1) + '\t' + Integer.toHexString(value2) + SystemInfo.lineSeparator());
     }
   }


   public int getValidityDays()  {
     return validityDays;
   }


   public void setValidityDays(int validityDays)  {
     this.validityDays = validityDays;
   }


   public String getSignatureAlgorithm()  {
     return signatureAlgorithm;
   }


   public void setSignatureAlgorithm(String signatureAlgorithm)   {
     // Null is stored as an empty string.
     this.signatureAlgorithm = (signatureAlgorithm != null) ? signatureAlgorithm : "";
   }


   public int getKeyLength() {
     return keyLength;
   }


   public void setKeyLength(int keyLength)  {
     this.keyLength = keyLength;
   }


   //--------------------
   //'Utility' methods
   //--------------------
   
   public String listCertificateStores()  {
     throw new RandomException(702, "ListCertificateStores is not available in Java.");
   }


   public String listMachineStores() {
     throw new RandomException(702, "ListMachineStores is not available in Java.");
   }


   /**
    * A new buffer per call, so the results of earlier calls do not build up.
    */
   public String listCertificates() {
     //Create output buffer
     output = new java.lang.StringBuffer();

     //Run action 
     performAction(2); 

     //return it
     return output.toString();
   }


   public String listCertificateChain() {
     //Create output buffer
     output = new java.lang.StringBuffer();

     //Run the action
     performAction(3);

     //return the cert chain
     return output.toString();
   }


   /**
    * Clears the busy flag without taking the lock.
    */
   public void resetAction() {
     action=0;
   }


   public String generateCSR(String algorithm, String dn) {
     throw new RandomException(702, "GenerateCSR is not available in Java.");
   }

   
   public String signCSR(byte[] csr, long flags) {
     throw new RandomException(702, "SignCSR is not available in Java.");
   }


   /**
    * The one-element array carries the error text out of KeyStoreUtil. It starts as null.
    * currentCert is replaced either way.
    */
   public String findCertificate(String label) {
     //return the results here
     String[] error = new String[1];

     //get the cert
     currentCert = KeyStoreUtil.findCertificate(label, error);


     //return the error
     return error[0];
   }


   public void importSignedCSR(byte[]newCert, String label) {
     throw new RandomException(702, "ImportSignedCSR is not available in Java.");
   }


   public void createKey(String label) {
     throw new RandomException(702, "CreateKey is not available in Java.");
   }


   public void deleteKey(String label) {
     throw new RandomException(702, "DeleteKey is not available in Java.");
   }


   public String listKeys() {
     throw new RandomException(702, "ListKeys is not available in Java.");
   }


   public void createCertificate(String friendlyName, int keySize) {
     // With the platform API flag set, creation is refused. Otherwise the selected certificate, if
     // any, signs the new one, and with none it is self-signed.
     if (usePlatformSecurityApi) {
       throw new RandomException(702, "CreateCertificate is not available in Java.");
     }
     else {
       //get the store and assign the operation
       CertStore store = createStore();
       // The store is closed even when creation throws. currentCert is replaced only after
       // creation succeeds.
       try {
         //the store generates the certificate; if no current certificate, it is self signed
         store.createCertificate(friendlyName, keySize, this.validityDays, null,
                 (currentCert == null) ? null : currentCert.getSigner(), getCertList(),
                 "", this.keyLength, this.signatureAlgorithm);

       }
       finally {
         //close the store down
         store.close();
       }

       //and assign the current certificate to this
       currentCert = new CertEntry(storeType, storeData, storePath, friendlyName);
     }
   }


   public void issueCertificate(String certName, int keySize) {
     throw new RandomException(702, "IssueCertificate is not available in Java.");
   }


   /**
    * Needs storeData to be non-null and a certificate selected. The selection is cleared
    * afterwards, so later calls must select again.
    */
   public void deleteCertificate() {
     //make sure we have a store
     if (storeData == null) {
       throw new RandomException(271, "A certificate store must be selected prior to this operation.");
     }

     //makre sure we've specified a certificate
     if (currentCert == null) {
       throw new RandomException(272, "A certificate must be specified prior to this operation.");
     }

     //else delete it
     currentCert.delete();

     //null the current certificate if it has been deleted
     currentCert = null;
   }


   public void openCertificate(String filename) {
     //read in the certificate, and we'll have it open as well
      currentCert=new CertEntry(filename);
   }


   public void exportCertificate(String filename) {
     //make sure it's valid first
      if (currentCert == null) {
        throw new RandomException(272, "A certificate must be specified prior to this operation.");
      }

      //Get the required output format type
      String outputFormat = "";
      // Only entry 0 picks the format, and an empty array keeps the PEM default.
      if (certFormats.length > 0) {
          outputFormat = certFormats[0];
      }

      //save the certificate to the specified output file
      byte[] bytes = EMPTY_BYTES;

      //is it a SSH format?
      if (outputFormat.equals("OpenSSHPublicKey") || outputFormat.equals("SSH2PublicKey")) {
        // The blob holds the key type string, then each number through writeBytes: e and n for
        // RSA, p, q, g and y for DSA. Any other key type writes nothing.
        SshKeyWriter packer = new SshKeyWriter();

        //marshall the components
        if (currentCert.getKeyType() == 1) {
          packer.writeString("ssh-rsa");

          //get the key
          java.security.interfaces.RSAPublicKey rsaKey = (RSAPublicKey)currentCert.getPublicKey();
          // toByteArray is two's complement. A value whose top bit is set gets a leading zero
          // byte, so it reads as positive.
          packer.writeBytes(rsaKey.getPublicExponent().toByteArray());
          packer.writeBytes(rsaKey.getModulus().toByteArray());
        }

        //else it's a DSA key
        else if (currentCert.getKeyType() == 2)   {
          packer.writeString("ssh-dss");

          java.security.interfaces.DSAPublicKey dsaKey = (DSAPublicKey)currentCert.getPublicKey();
          packer.writeBytes(dsaKey.getParams().getP().toByteArray());
          packer.writeBytes(dsaKey.getParams().getQ().toByteArray());
          packer.writeBytes(dsaKey.getParams().getG().toByteArray());

          //y is the public key
          packer.writeBytes(dsaKey.getY().toByteArray());
        }

        //Write out the key
        if (outputFormat.equals("SSH2PublicKey")) {
          // The default width is 72, and certFormats[1] overrides it. A non-numeric entry throws
          // NumberFormatException.
          int width = 72;
          if (certFormats.length > 1) {
            width = Integer.parseInt(certFormats[1]);
          }

          //get the key blob, and encode it
          bytes = Hash.encodeBlock(packer.toByteArray(), "SSH2 PUBLIC KEY", 4, width, comment);
        }
        else {
          // The OpenSSH form is one line: type, a space, base64 with its CRLFs removed, then "
          // comment" only if the comment is non-empty.
          String prefix = "";
          if (currentCert.getKeyType() == 1) {
            prefix = "ssh-rsa ";
          }
          else if (currentCert.getKeyType() == 2) {
            prefix = "ssh-dss ";
          }

          //get the key blob encoded
          String b64Encoded = Hash.toText(Hash.encode(packer.toByteArray()));

          //remove the line breaks
          b64Encoded = b64Encoded.replace("\r\n", "");

          //prefix the encoded string
          b64Encoded = prefix + b64Encoded;

          if (comment.length() > 0) {
            b64Encoded = b64Encoded + " " + comment;
          }
          //save it
          bytes = Hash.getBytes(b64Encoded);
        }
      }

      else if (outputFormat.equals("XML")) {
        bytes = currentCert.toXml();
      }
      else if (outputFormat.equals("P7B")) {
        bytes = currentCert.toP7b();
      }
      else if (outputFormat.equals("PEM") || outputFormat.length() == 0) {
        bytes = currentCert.toPem();
      }
      else {
        throw new RandomException(202, "CertificateOutputFormat \"" + outputFormat + "\" not supported.");
      }

      //Save it
      java.io.OutputStream writer = null;
      // The writer is closed in finally, and errors from close are ignored. Write failures become
      // error 304.
      try {
        //Send data to file
        writer = new java.io.FileOutputStream(Hash.resolvePath(filename));
        writer.write(bytes, 0, bytes.length);
      }
      catch (java.io.IOException e) {
        throw new RandomException(304, "Cannot write to file: " + RandomException.describe(e));
      }
      finally {
        try {
          if (writer != null) {
            writer.close();
          }
        }
        catch (Exception e) {}
      }
   }


   /**
    * Entry 0 of exportFormats picks PKCS8, PKCS1/PEM or PKCS#12. An empty name means PKCS#12.
    */
   public void exportPrivateKey(String filename, String passphrase) {
      //make sure it's valid first
      if (currentCert == null) {
        throw new RandomException(272, "A certificate must be specified prior to this operation.");
      }

      //Get the required output format type
      String outputFormat = "";
      if (exportFormats.length > 0) {
          outputFormat = exportFormats[0];
      }

      java.io.OutputStream writer = null;
      try {
        //PKCS 8 encrypted private key
        if (outputFormat.equals("PKCS8")) {
          //write the encoded private key
          writer = new java.io.FileOutputStream(filename, false);
          writer.write(Hash.toBytes(KeyStoreUtil.toPkcs8(currentCert.getKeyData(), passphrase)));
          writer.flush();
        }

        //Or it is PKCS #1 PEM encoded private key
        else if (outputFormat.equals("PKCS1") || outputFormat.equals("PEM")) {
          //write the encoded private key
          writer = new java.io.FileOutputStream(filename, false);
          writer.write(Hash.toBytes(KeyStoreUtil.toPkcs1(currentCert.getKeyData(), passphrase)));
          writer.flush();
        }

        //Write a PKCS#12 store with the certificate and private key
        else if (outputFormat.length() == 0 || outputFormat.equals("PFX") || outputFormat.equals("PKCS12")) {
           //convert to char arrays
           char[] certPass= null;
           // keyPassword, when set, protects the key entry ahead of the passphrase. The passphrase
           // alone protects the file. Empty values become null.
           if (keyPassword != null && keyPassword.length() > 0) {
             certPass = keyPassword.toCharArray();
           }
           else if (passphrase != null && passphrase.length() > 0) {
             certPass = passphrase.toCharArray();
           }

           char[] managerPass = null;
           if (passphrase !=  null && passphrase.length() > 0) {
             managerPass = passphrase.toCharArray();
           }

           //create new keystore
           KeyStore store =  KeyStoreUtil.getKeyStore(2, storeName);

           //load the keystore
           store.load(null, null);

           //set the certificate/private key
           store.setKeyEntry(currentCert.getAlias(), currentCert.getPrivateKey(), certPass, currentCert.getChain());

           //write the PKCS#12 store
           writer = new java.io.FileOutputStream(filename, false);
           // load(null, null) above starts an empty keystore, which KeyStore requires before
           // setKeyEntry. store writes it out with managerPass.
           store.store(writer, managerPass);
        }
        else  {
          throw new Exception("ExportFormat \"" + outputFormat + "\" not supported.");
        }
      }
      catch (Exception e) {
        // Every failure here, including an unknown format, surfaces as error 288.
        throw new RandomException(288, "Cannot export certificate: " + RandomException.describe(e));
      }
      finally {
        try {
          if (writer != null)
            writer.close();
        }
        catch (java.io.IOException e) {}
      }
   }


   public void importPfx(String filename, String password, String info) {
     // The private key password is keyPassword when set, else the PFX password. A null password
     // leaves it empty.
     String privatePass = "";

     //create a certificate entry
     CertEntry cert = new CertEntry(2, filename, password, info);

     //Determine what pass to open the private key with
     if (keyPassword != null && keyPassword.length() > 0) {
       privatePass = keyPassword;
     }
     else if (password != null) {
       privatePass = password;
     }

     String alias = cert.getLabel();
     X509Certificate x509 = cert.getX509Certificate();
     PrivateKey key = cert.getPrivateKey();
     java.security.cert.Certificate[] list = cert.getChain();

     //create and assign to the store
     CertStore store = createStore();
     store.importKey(alias, x509, key, privatePass, list);
   }


	/**
	 * Writes return "". Names not matched here go to the base class.
	 */
	@Override
	protected String handleProperty(Setting st) throws RandomException {
      if (st.is("CertFriendlyName")) {
        // Read-only. A read with no selection, or any write, returns "".
        if (st.isRead() && (currentCert != null)) {
          return currentCert.getFriendlyName();
        }
      }
      else if (st.is("CertValidityTime")) {
        if (st.isRead()) {
          return this.getValidityDays() + "";
        }
        this.setValidityDays(st.getInt());
      }
      else if (st.is("CertKeyLength")) {
        if (st.isRead()) {
          return this.getKeyLength() + "";
        }
        this.setKeyLength(st.getInt());
      }
      else if (st.is("CertSignatureAlgorithm")) {
        if (st.isRead()) {
          return this.getSignatureAlgorithm();
        }
        this.setSignatureAlgorithm(st.getString());
      }
      else if (st.is("KeyFormat")) {
        if (st.isRead()) {
          return KeyStoreUtil.keyFormat + "";
        }
        // keyFormat is static, so a write changes it for every instance.
        KeyStoreUtil.keyFormat = st.getInt();
      }
      else if (st.is("CertUsageFlags")) {
        //read/write
        if (st.isRead()) {
          return (currentCert == null) ? "0" : currentCert.getUsageFlags() + "";
        }

        if (currentCert != null) {
          // Writable is forced on only for this update. The finally block restores the
          // certificate's previous state even if the set throws.
          boolean state = currentCert.isWritable();
          try {
            //read-write
            currentCert.setWritable(true);
            currentCert.setUsageFlags(st.getInt());
          }
          finally {
            currentCert.setWritable(state);
          }
        }
      }
      else if (st.is("CertUsage")) {
        //read/write
        if (st.isRead()) {
          return (currentCert == null) ? "" : currentCert.getUsage();
        }

        if (currentCert != null) {
          boolean state = currentCert.isWritable();
          try {
            //read-write
            currentCert.setWritable(true);
            currentCert.setUsage(st.getString());
          }
          finally {
            currentCert.setWritable(state);
          }
        }
      }
      else if (st.is("SubjectAltNames")) {
        //read/write
        if (st.isRead()) {
            return (currentCert == null) ? "" : currentCert.getSubjectAltNames();
        }

        if (currentCert != null) {
          boolean state = currentCert.isWritable();
          try {
            //read-write
            currentCert.setWritable(true);
            currentCert.setSubjectAltNames(st.getString());
          }
          finally {
            //restore
            currentCert.setWritable(state);
          }
        }
      }

      //read only
      else if (st.is("CertIsGenerated") && st.isRead()) {
        // Only reads match here. A write to CertIsGenerated falls through to the base class.
        return (currentCert != null && currentCert.isGenerated()) + "";
      }
      else if (st.is("CertificateOutputFormat")) {
        //read or write
        if (st.isRead()) {
          return Hash.join(certFormats, "|");
        }
        // The value is split on "|", e.g. "SSH2PublicKey|64" sets the format and a width of 64.
        certFormats = Hash.split(st.getString(), "|", true);
      }
      else if (st.is("ExportFormat")) {
        //read or write
        if (st.isRead()) {
          return Hash.join(exportFormats, "|");
        }
        exportFormats = Hash.split(st.getString(), "|", true);
      }
      else if (st.is("CertComment")) {
        if (st.isRead()) {
          return comment;
        }
        comment = st.getString();
      }
      else {
        return super. handleProperty(st);
      }
      return "";
   }
}
