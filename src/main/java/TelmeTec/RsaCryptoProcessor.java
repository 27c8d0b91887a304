/*
 * Runs RSA encryption, decryption, hash signing and signature verification over input from a byte
 * array, a file or a caller's stream, writing to a file, a caller's stream or the outputData
 * buffer. Each operation first loads a key into the shared AsymmetricCipher, from a KeyHolder or,
 * when that holder is empty, from a certificate. openStreams then chooses input and output, the
 * work runs, and closeStreams in a finally block closes what it should and captures in-memory
 * output. Signing and verifying work on hashValue, which prepareHashInput computes from the input
 * or takes as the caller set it. Settings such as UseOAEP, UsePSS, SaltLength and KeySize pass
 * through handleProperty, and progress and log events go to an optional ProgressListener2.
 */
package TelmeTec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RsaCryptoProcessor extends BaseRandom
{
	/**
	 * One cipher instance shared by every operation; each operation loads a key into it before
	 * use.
	 */
	private AsymmetricCipher engine;
	private KeyHolder keyMaterial = new KeyHolder();
	private KeyHolder recipientKeyMaterial = new KeyHolder();
	private KeyHolder signerKeyMaterial = new KeyHolder();
	protected ByteBuffer2 buffer = new ByteBuffer2();
	private ByteBuffer2 signature = new ByteBuffer2();
	private ByteBuffer2 hashValue = new ByteBuffer2();
	private int hashAlgorithm;
	private CertEntry signingKey = null;
	private CertEntry signerCertificate = null;
	private CertEntry recipientCertificate = null;
	private ProgressListener2 listener = null;
	protected InputStream inputStream = null;
	private OutputStream outputStream = null;
	private ByteBuffer2 inputFileName = new ByteBuffer2();
	private ByteBuffer2 outputFileName = new ByteBuffer2();
	private ByteBuffer2 inputData = new ByteBuffer2();
	private ByteBuffer2 outputData = new ByteBuffer2();
	/**
	 * totalBytes is the input's available() count taken in openStreams, or -1 if that call failed;
	 * bytesProcessed is summed in updateProgress.
	 */
	private long totalBytes;
	private long bytesProcessed;
	private boolean overwrite;
	private boolean base64Encoded;
	/**
	 * Used by generateKey and when the engine is rebuilt; loading any key overwrites it with the
	 * engine's actual key size.
	 */
	private int keySize;
	private boolean useOaep = false;
	/**
	 * The constructor sets -1, and this value goes unchanged to sign and verify together with
	 * usePss.
	 */
	private int saltLength;
	private boolean usePss;
	private ByteBuffer2 oaepParams = new ByteBuffer2();
	private ByteBuffer2 mgf1Hash = new ByteBuffer2();
	/**
	 * Set again in each openStreams: true when the stream was created here, otherwise copied from
	 * the matching AfterProcessing setting.
	 */
	private boolean closeInputStream = false;
	private boolean closeOutputStream = false;
	private boolean closeInputAfterProcessing = true;
	private boolean closeOutputAfterProcessing = true;

	/**
	 * The event sink is kept only if it is a ProgressListener2; otherwise progress and log events
	 * are dropped. The engine must exist before resetState runs, and resetState's closeStreams has
	 * no effect here because both close flags start false.
	 */
	public RsaCryptoProcessor(Object eventSink, Object owner)
	{
		super(owner);
		if (eventSink instanceof ProgressListener2)
			this.listener = (ProgressListener2)eventSink;

		this.keySize = 2048;
		this.engine = new AsymmetricCipher(BitUtil.getAlgorithm("rsa"), this.keySize);
		this.saltLength = -1;
		this.usePss = false;
		this.resetState();
		this.mgf1Hash.setString("SHA1");
	}

	public byte[] getHashValue()
	{
		return this.hashValue.getBytes();
	}

	/**
	 * Clearing every input source makes prepareHashInput use this value as the hash instead of
	 * hashing input; in base64 mode the value is expected in encoded form, since signing and
	 * verifying decode it.
	 */
	public void setHashValue(byte[] value)
	{
		this.inputStream = null;
		this.inputData.clear();
		this.inputFileName.clear();
		this.hashValue.setBytes(value);
	}

	public byte[] getSignature()
	{
		return this.signature.getBytes();
	}

	public void setSignature(byte[] value)
	{
		this.signature.setBytes(value);
	}

	public int getHashAlgorithm()
	{
		return this.hashAlgorithm;
	}

	public void setHashAlgorithm(int value)
	{
		this.hashAlgorithm = value;
	}

	public void setUseOaep(boolean value)
	{
		this.useOaep = value;
	}

	public byte[] getInputData()
	{
		return this.inputData.getBytes();
	}

	/**
	 * Clearing hashValue makes the next signHash or verifyHash recompute it from this data; the
	 * file-name and stream setters do the same.
	 */
	public void setInputData(byte[] value)
	{
		this.hashValue.clear();
		this.inputData.setBytes(value);
	}

	public byte[] getOutputData()
	{
		return this.outputData.getBytes();
	}

	public String getInputFileName()
	{
		return this.inputFileName.getString();
	}

	public void setInputFileName(String value)
	{
		this.hashValue.clear();
		this.inputFileName.setString(value);
	}

	public String getOutputFileName()
	{
		return this.outputFileName.getString();
	}

	public void setOutputFileName(String value)
	{
		this.outputFileName.setString(value);
	}

	public boolean isOverwrite()
	{
		return this.overwrite;
	}

	public void setOverwrite(boolean value)
	{
		this.overwrite = value;
	}

	public boolean isBase64Encoded()
	{
		return this.base64Encoded;
	}

	public void setBase64Encoded(boolean value)
	{
		this.base64Encoded = value;
	}

	public String getMgf1Hash()
	{
		return this.mgf1Hash.getString();
	}

	public void setMgf1Hash(String value)
	{
		this.mgf1Hash.setString(value);
	}

	public String getOaepParams()
	{
		return this.oaepParams.getString();
	}

	public void setOaepParams(String value)
	{
		this.oaepParams.setString(value);
	}

	public void setSigningKey(CertEntry value)
	{
		this.signingKey = value;
	}

	public CertEntry getSigningKey()
	{
		return this.signingKey;
	}

	public void setSignerCertificate(CertEntry value)
	{
		this.signerCertificate = value;
	}

	public CertEntry getSignerCertificate()
	{
		return this.signerCertificate;
	}

	public void setRecipientCertificate(CertEntry value)
	{
		this.recipientCertificate = value;
	}

	public CertEntry getRecipientCertificate()
	{
		return this.recipientCertificate;
	}

	public KeyHolder getKeyMaterial()
	{
		return this.keyMaterial;
	}

	public void setKeyMaterial(KeyHolder value)
	{
		this.keyMaterial = value;
	}

	public KeyHolder getRecipientKeyMaterial()
	{
		return this.recipientKeyMaterial;
	}

	public void setRecipientKeyMaterial(KeyHolder value)
	{
		this.recipientKeyMaterial = value;
	}

	public KeyHolder getSignerKeyMaterial()
	{
		return this.signerKeyMaterial;
	}

	public void setSignerKeyMaterial(KeyHolder value)
	{
		this.signerKeyMaterial = value;
	}

	/**
	 * Reads return the value as text and writes return an empty string. ExchangeAlgorithm and
	 * SignatureAlgorithm answer reads only: a write to either matches no branch and falls to the
	 * final else, which hands it to the base class like any unknown name.
	 */
	@Override
	protected String handleProperty(Setting setting) throws RandomException
	{
		if (setting.isNamed("UseOAEP"))
		{
			if (setting.isGet())
				return "" + this.useOaep;

			this.useOaep = setting.getBooleanValue();
		}
		else if (setting.isNamed("UsePSS"))
		{
			if (setting.isGet())
				return "" + this.usePss;

			this.usePss = setting.getBooleanValue();
		}
		else if (setting.isNamed("SaltLength"))
		{
			if (setting.isGet())
				return "" + this.saltLength;

			this.saltLength = setting.getIntValue();
		}
		else if (setting.isNamed("KeySize"))
		{
			if (setting.isGet())
				return "" + this.keySize;

			// Only stored here; it takes effect when generateKey runs or when UseFIPSCompliantAPI
			// rebuilds the engine.
			this.keySize = setting.getIntValue();
		}
		else if ((setting.isNamed("ExchangeAlgorithm")) && (setting.isGet()))
		{
			return "RSA-PKCS1-KeyEx";
		}
		else if ((setting.isNamed("SignatureAlgorithm")) && (setting.isGet()))
		{
			return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		}
		else if (setting.isNamed("CloseInputStreamAfterProcessing"))
		{
			if (setting.isGet())
				return "" + this.closeInputAfterProcessing;

			this.closeInputAfterProcessing = setting.getBooleanValue();
		}
		else if (setting.isNamed("CloseOutputStreamAfterProcessing"))
		{
			if (setting.isGet())
				return "" + this.closeOutputAfterProcessing;

			this.closeOutputAfterProcessing = setting.getBooleanValue();
		}
		else if (setting.isNamed("KeyFormat"))
		{
			if (setting.isGet())
				return "" + this.keyMaterial.getFormat();

			// One format goes to all three key holders, but a read reports only keyMaterial's.
			this.keyMaterial.setFormat(setting.getIntValue());
			this.signerKeyMaterial.setFormat(setting.getIntValue());
			this.recipientKeyMaterial.setFormat(setting.getIntValue());
		}
		else if (setting.isNamed("UseFIPSCompliantAPI"))
		{
			if (setting.isGet())
				return super.handleProperty(setting);

			// The engine is rebuilt only when the flag changes, and only after the base class has
			// stored the new value. A key already set in the old engine is not carried over, but
			// the key holders keep their keys.
			if (this.useFipsCompliantApi != setting.getBooleanValue())
			{
				super.handleProperty(setting);
				this.engine = new AsymmetricCipher(BitUtil.getAlgorithm("rsa"), this.keySize);
			}
		}
		else if (setting.isNamed("MGF1HashAlgorithm"))
		{
			if (setting.isGet())
				return "" + this.getMgf1Hash();

			this.setMgf1Hash(setting.getStringValue());
		}
		else
		{
			if (!setting.isNamed("OAEPparams"))
				return super.handleProperty(setting);

			if (setting.isGet())
				return "" + this.getOaepParams();

			this.setOaepParams(setting.getStringValue());
		}

		return "";
	}

	/**
	 * Applies the configured keySize, resets the engine and stores its exported key in
	 * keyMaterial, where loadSigningKey finds it; crypto failures surface as RandomException.
	 */
	public void generateKey()
	{
		try
		{
			this.setKeySize(this.keySize);
			this.engine.reset();
			KeyObject key = this.engine.exportKey(true, false);
			this.keyMaterial.setKey(key);
		}
		catch (CryptoException3 e)
		{
			throw new RandomException(e);
		}
	}

	/**
	 * resetState clears keys, buffers, file names, streams and the OAEP, overwrite and base64
	 * flags. UsePSS, SaltLength, KeySize, the MGF1 hash and the OAEP params keep their values.
	 */
	public void reset()
	{
		this.resetState();
	}

	/**
	 * Takes its key through loadSigningKey (keyMaterial or signingKey), reads the whole input into
	 * memory and writes the engine's result in one write.
	 */
	public void encrypt()
	{
		ByteBuffer2 input = new ByteBuffer2();
		ByteBuffer2 output = new ByteBuffer2();
		String hashName = BitUtil.hashAlgorithmName(this.hashAlgorithm);
		ByteBuffer2 oaepLabel = new ByteBuffer2();

		// Without OAEP, or with no OAEP params, the label stays an empty buffer.
		if ((this.useOaep) && (this.oaepParams.length() > 0))
			BitUtil.decode(this.oaepParams.getString(), oaepLabel);

		this.loadSigningKey();
		this.openStreams();

		try
		{
			this.readAllInto(input);

			// In base64 mode the input text is decoded before encrypting; the encrypted bytes are
			// written without encoding.
			if (this.base64Encoded)
			{
				BitUtil.decode(input.getString(), output);
				input.assign(output.getBytes(), output.length());
				output.clear();
			}

			output.append(this.engine.encrypt(input.getBytes(), this.useOaep, oaepLabel.getBytes(), hashName, this.mgf1Hash.getString()));
			this.outputStream.write(output.getBytes());
		}
		catch (IOException e)
		{
			throw new RandomException(104, "An I/O exception has occurred: " + RandomException.describe(e));
		}
		catch (CryptoException3 e)
		{
			throw new RandomException(e);
		}
		finally
		{
			// Runs on success and on failure; an in-memory output is copied into outputData here.
			this.closeStreams();
		}
	}

	/**
	 * Uses the recipient key (recipientKeyMaterial, or recipientCertificate when that holder is
	 * empty). In base64 mode it encodes the decrypted bytes rather than decoding the input,
	 * mirroring encrypt.
	 */
	public void decrypt()
	{
		ByteBuffer2 input = new ByteBuffer2();
		ByteBuffer2 output = new ByteBuffer2();
		String hashName = BitUtil.hashAlgorithmName(this.hashAlgorithm);
		ByteBuffer2 oaepLabel = new ByteBuffer2();

		if ((this.useOaep) && (this.oaepParams.length() > 0))
			BitUtil.decode(this.oaepParams.getString(), oaepLabel);

		this.loadKeys(true);
		this.openStreams();

		try
		{
			this.readAllInto(input);
			output.append(this.engine.decrypt(input.getBytes(), this.useOaep, oaepLabel.getBytes(), hashName, this.mgf1Hash.getString()));

			if (this.base64Encoded)
			{
				input.assign(output.getBytes(), output.length());
				output.clear();
				BitUtil.encode(input.getBytes(), input.length(), output);
			}

			this.outputStream.write(output.getBytes());
		}
		catch (IOException e)
		{
			throw new RandomException(104, "An I/O exception has occurred: " + RandomException.describe(e));
		}
		catch (CryptoException3 e)
		{
			throw new RandomException(e);
		}
		finally
		{
			this.closeStreams();
		}
	}

	/**
	 * Hashing must come first: prepareHashInput fills hashValue from any input source, then
	 * signHashValue signs it into signature.
	 */
	public void signHash()
	{
		this.prepareHashInput();
		this.signHashValue();
	}

	public boolean verifyHash()
	{
		this.prepareHashInput();
		return this.verifyHashSignature();
	}

	public void setInputStream(InputStream stream)
	{
		this.hashValue.clear();
		this.inputStream = stream;
	}

	public void setOutputStream(OutputStream stream)
	{
		this.outputStream = stream;
	}

	/**
	 * Needs engine to be assigned before it runs.
	 */
	protected void resetState() throws RandomException
	{
		this.engine.reset();
		this.buffer.clear();
		this.keyMaterial.clear();
		this.recipientKeyMaterial.clear();
		this.signerKeyMaterial.clear();
		this.hashValue.clear();
		this.signature.clear();
		this.inputData.clear();
		this.outputData.clear();
		this.inputFileName.clear();
		this.outputFileName.clear();
		// Closes only streams marked for closing; a caller's stream left open stays assigned for
		// the next operation.
		this.closeStreams();
		this.hashAlgorithm = 0;
		this.useOaep = false;
		this.overwrite = false;
		this.base64Encoded = false;
		this.totalBytes = 0L;
		this.bytesProcessed = 0L;
	}

	/**
	 * keyMaterial wins: signingKey is used only when keyMaterial is empty, and with neither set
	 * error 102 is thrown. Example: with both set, keyMaterial's key is copied; with only
	 * signingKey, its key is extracted and checked.
	 */
	private void loadSigningKey()
	{
		int hasCertificate = this.signingKey != null ? 1 : 0;

		if ((this.keyMaterial.isEmpty()) && (hasCertificate == 0))
			throw new RandomException(102, "No Key specified.");

		KeyObject key = new KeyObject();

		if ((hasCertificate != 0) && (this.keyMaterial.isEmpty()))
			key = this.certificateToKey(this.signingKey);
		else
			this.keyMaterial.copyTo(key);

		try
		{
			this.engine.setKey(key);
		}
		catch (CryptoException3 e)
		{
			throw new RandomException(e);
		}

		// Keeps keySize matched to the loaded key, so a later KeySize read or generateKey uses it.
		this.keySize = this.engine.getKeySize();
	}

	/**
	 * true selects the recipient pair for decrypt, false the signer pair for verifyHash; as in
	 * loadSigningKey, a non-empty holder takes precedence over its certificate.
	 */
	private void loadKeys(boolean forRecipient)
	{
		int hasSignerCertificate = this.signerCertificate != null ? 1 : 0;
		int hasRecipientCertificate = this.recipientCertificate != null ? 1 : 0;

		if ((forRecipient) && (this.recipientKeyMaterial.isEmpty()) && (hasRecipientCertificate == 0))
			throw new RandomException(102, "No RecipientKey specified.");
		else if ((!forRecipient) && (this.signerKeyMaterial.isEmpty()) && (hasSignerCertificate == 0))
			throw new RandomException(102, "No SignerKey specified.");

		KeyObject key = new KeyObject();

		if (forRecipient)
		{
			if ((hasRecipientCertificate != 0) && (this.recipientKeyMaterial.isEmpty()))
				key = this.certificateToKey(this.recipientCertificate);
			else
				this.recipientKeyMaterial.copyTo(key);
		}
		else if ((hasSignerCertificate != 0) && (this.signerKeyMaterial.isEmpty()))
			key = this.certificateToKey(this.signerCertificate);
		else
			this.signerKeyMaterial.copyTo(key);

		try
		{
			this.engine.setKey(key);
		}
		catch (CryptoException3 e)
		{
			throw new RandomException(e);
		}

		this.keySize = this.engine.getKeySize();
	}

	/**
	 * With no input file, data or stream, a preset hashValue is used as is, or error 113 is thrown
	 * if it is empty too. Otherwise the input is hashed into hashValue, and in base64 mode it is
	 * stored encoded so that signing and verifying can always decode it.
	 */
	private void prepareHashInput()
	{
		if ((this.inputFileName.length() <= 0) && (this.inputData.length() <= 0) && (this.inputStream == null))
		{
			if (this.hashValue.length() <= 0)
				throw new RandomException(113, "Input data or HashValue must be specified.");
		}
		else
		{
			this.hashStream(this.hashValue);

			if (this.base64Encoded)
			{
				ByteBuffer2 encoded = new ByteBuffer2();
				BitUtil.encode(this.hashValue.getBytes(), this.hashValue.length(), encoded);
				this.hashValue.assign(encoded.getBytes(), encoded.length());
			}
		}
	}

	/**
	 * Any failure while extracting or checking the key becomes error 121; the original exception
	 * is not kept.
	 */
	private KeyObject certificateToKey(CertEntry certificate)
	{
		try
		{
			KeyObject key = (KeyObject)KeyStoreUtil.extractKey(certificate);
			KeyStoreUtil.checkKey(key);
			return key;
		}
		catch (Exception e)
		{
			throw new RandomException(121, "The specified certificate is not suitable for this operation.");
		}
	}

	/**
	 * The overwrite check applies only when output goes to a named file rather than a caller's
	 * stream. Input precedence is caller stream, then input file, then inputData; output
	 * precedence is caller stream, then output file, then an in-memory stream.
	 */
	private void openStreams()
	{
		this.totalBytes = 0L;
		this.bytesProcessed = 0L;

		if ((this.outputStream == null) && (this.outputFileName.length() > 0) && (!this.overwrite) && (BitUtil.fileExists(this.outputFileName.getString())))
			throw new RandomException(111, "OutputFile already exists and Overwrite is False.");

		this.closeOutputStream = false;
		this.closeInputStream = false;

		if (this.inputStream == null)
		{
			this.closeInputStream = true;

			if (this.inputFileName.length() > 0)
			{
				try
				{
					this.inputStream = new FileInputStream(this.inputFileName.getString());
				}
				catch (FileNotFoundException e)
				{
					throw new RandomException(305, "An I/O exception has occurred: " + RandomException.describe(e));
				}
			}
			else
			{
				this.inputStream = new ByteArrayInputStream(this.inputData.getBytes());
			}
		}
		else
		{
			this.closeInputStream = this.closeInputAfterProcessing;
		}

		try
		{
			// available() is only an estimate used for percentages; -1 marks the total as unknown.
			this.totalBytes = this.inputStream.available();
		}
		catch (IOException e)
		{
			this.totalBytes = -1L;
		}

		if (this.outputStream == null)
		{
			this.closeOutputStream = true;

			if (this.outputFileName.length() > 0)
			{
				try
				{
					this.outputStream = new FileOutputStream(this.outputFileName.getString());
				}
				catch (FileNotFoundException e)
				{
					throw new RandomException(306, "An I/O exception has occurred: " + RandomException.describe(e));
				}
			}
			else
			{
				this.outputStream = new ByteArrayOutputStream();
			}
		}
		else
		{
			this.closeOutputStream = this.closeOutputAfterProcessing;
		}
	}

	/**
	 * Setting each closed stream to null makes openStreams build a new one next time. In-memory
	 * output is copied to outputData before closing; this happens after hashStream as well, which
	 * writes nothing, so outputData ends up empty.
	 */
	private void closeStreams()
	{
		try
		{
			if ((this.closeInputStream) && (this.inputStream != null))
			{
				this.inputStream.close();
				this.inputStream = null;
			}

			if ((this.closeOutputStream) && (this.outputStream != null))
			{
				if (this.outputStream instanceof ByteArrayOutputStream)
				{
					ByteArrayOutputStream memoryStream = (ByteArrayOutputStream)this.outputStream;
					this.outputData.setBytes(memoryStream.toByteArray());
				}

				this.outputStream.close();
				this.outputStream = null;
			}
		}
		catch (IOException e)
		{
			throw new RandomException(304, "Error writing data.");
		}
	}

	/**
	 * Reads in 256 KiB chunks and feeds each into the digest, then a final call with EMPTY_BYTES
	 * and the true flag completes it into target. The -1 from the end-of-stream read reaches
	 * updateProgress, which ignores it.
	 */
	private void hashStream(ByteBuffer2 target)
	{
		String hashName = BitUtil.hashAlgorithmName(this.hashAlgorithm);
		byte[] chunk = new byte[262144];
		int read = 0;
		this.openStreams();

		try
		{
			Digest digest = CryptoUtil.createDigest(hashName);

			do
			{
				read = this.inputStream.read(chunk);

				if (read > 0)
					BitUtil.updateDigest(digest, chunk, read, false, target);

				this.updateProgress(read);
			}
			while (read > 0);

			BitUtil.updateDigest(digest, EMPTY_BYTES, 0, true, target);
		}
		catch (IOException e)
		{
			throw new RandomException(104, "An I/O exception has occurred: " + RandomException.describe(e));
		}
		catch (CryptoException3 e)
		{
			throw new RandomException(106, RandomException.describe(e));
		}
		finally
		{
			this.closeStreams();
		}
	}

	/**
	 * The key is loaded before signature is cleared, so a missing key leaves any earlier signature
	 * in place. In base64 mode the stored hash is decoded, signed, and the signature stored
	 * encoded.
	 */
	private void signHashValue()
	{
		String hashName = BitUtil.hashAlgorithmName(this.hashAlgorithm);
		this.loadSigningKey();
		this.signature.clear();

		try
		{
			if (this.base64Encoded)
			{
				ByteBuffer2 rawSignature = new ByteBuffer2();
				ByteBuffer2 rawHash = new ByteBuffer2();
				BitUtil.decode(this.hashValue.getString(), rawHash);
				rawSignature.setBytes(this.engine.sign(rawHash.getBytes(), hashName, this.usePss, this.saltLength));
				BitUtil.encode(rawSignature.getBytes(), rawSignature.length(), this.signature);
			}
			else
			{
				this.signature.setBytes(this.engine.sign(this.hashValue.getBytes(), hashName, this.usePss, this.saltLength));
			}
		}
		catch (CryptoException3 e)
		{
			throw new RandomException(e);
		}
	}

	/**
	 * Checks against the signer key. Only crypto errors throw; a mismatch returns false from the
	 * engine.
	 */
	private boolean verifyHashSignature()
	{
		String hashName = BitUtil.hashAlgorithmName(this.hashAlgorithm);
		ByteBuffer2 rawHash = new ByteBuffer2();
		ByteBuffer2 rawSignature = new ByteBuffer2();
		this.loadKeys(false);

		if (this.signature.length() <= 0)
			throw new RandomException(124, "HashSignature must be specified.");

		// Both values are decoded in base64 mode, otherwise copied as raw bytes.
		if (this.base64Encoded)
		{
			BitUtil.decode(this.signature.getString(), rawSignature);
			BitUtil.decode(this.hashValue.getString(), rawHash);
		}
		else
		{
			rawHash.assign(this.hashValue.getBytes(), this.hashValue.length());
			rawSignature.assign(this.signature.getBytes(), this.signature.length());
		}

		try
		{
			return this.engine.verify(rawHash.getBytes(), hashName, rawSignature.getBytes(), this.usePss, this.saltLength);
		}
		catch (CryptoException3 e)
		{
			throw new RandomException(e);
		}
	}

	/**
	 * Loops until read returns -1 and keeps the whole input in target, so memory use grows with
	 * input size.
	 */
	private void readAllInto(ByteBuffer2 target) throws IOException
	{
		byte[] chunk = new byte[262144];
		int read = 0;

		do
		{
			read = this.inputStream.read(chunk);

			if (read > 0)
				target.write(chunk, read);
		}
		while (read > 0);
	}

	private void setKeySize(int size)
	{
		this.engine.setKeySize(size);
	}

	/**
	 * Example: totalBytes 1000 and reads of 600 then 500 give bytesProcessed 1100, so percent is
	 * 110, capped to 100. With an unknown or zero total, percent stays -1.
	 */
	public void updateProgress(long count)
	{
		if (count <= 0L)
			return;

		this.bytesProcessed += count;
		int percent = -1;

		if (this.totalBytes > 0L)
		{
			percent = (int)(this.bytesProcessed * 100L / this.totalBytes);

			if (percent > 100)
				percent = 100;
		}

		this.reportProgress(this.bytesProcessed, percent);
	}

	/**
	 * Log events are forwarded only when a ProgressListener2 was supplied.
	 */
	@Override
	public void logEvent(int level, String message)
	{
		if (this.listener != null)
			this.listener.onLog(level, message);
	}

	public void reportProgress(long bytes, int percent)
	{
		if (this.listener != null)
			this.listener.onProgress(bytes, percent);
	}
}
