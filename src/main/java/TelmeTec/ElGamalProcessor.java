/*
 * Encrypts, decrypts and creates keys with an ElGamal engine. Input comes from a caller stream, a
 * file or the Input buffer, and output goes to a stream, a file or the Output buffer. encrypt and
 * decrypt follow one sequence: openStreams picks the source and sink, the key is loaded into the
 * engine, the whole input is read, and closeStreams runs in finally to close what was opened and
 * copy in-memory output into Output. Ciphertext is two key-sized halves written back to back,
 * optionally Base64 wrapped. Options go through handleProperty, and resetState clears keys,
 * buffers and flags.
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

public class ElGamalProcessor extends CipherSettings
{
  /**
   * A new engine is created when the FIPS option changes. encrypt and decrypt load the key into it
   * on every call.
   */
  private ElGamalEngine Engine;
  private KeyRecord Key = new KeyRecord();
  private KeyRecord RecipientKey = new KeyRecord();
  private TextBuffer2 Input = new TextBuffer2();
  private TextBuffer2 Output = new TextBuffer2();
  private TextBuffer2 InputFile = new TextBuffer2();
  private TextBuffer2 OutputFile = new TextBuffer2();
  /**
   * A caller stream takes priority over InputFile and Input. It is closed and cleared after
   * processing only when the matching close option is true.
   */
  private InputStream inputStream = null;
  private OutputStream outputStream = null;
  private boolean overwrite;
  private boolean base64Wrapped;
  private StringIndexSink logSink = null;
  /**
   * Key size in bits, 1024 by default. createKey uses it, and applyKey and applyRecipientKey
   * overwrite it with the size of the loaded key.
   */
  private int keySize;
  /**
   * Set by openStreams to tell closeStreams what to close: streams this class created, plus caller
   * streams when their close option is true.
   */
  private boolean inputOpened = false;
  private boolean outputOpened = false;
  private boolean closeInputAfterProcessing = true;
  private boolean closeOutputAfterProcessing = true;

  public ElGamalProcessor(Object muckTarget, Object parent)
  {
    super (parent);

    // The first argument acts as the event sink only if it is a StringIndexSink; otherwise events
    // passed to logEvent are dropped.
    if (muckTarget instanceof StringIndexSink)
      logSink = (StringIndexSink)muckTarget;

    Engine = (ElGamalEngine)BitUtil.createEngine("elgamal");

    // resetState calls Engine.reset, so the engine has to be created before this call.
    resetState();

    keySize = 1024;
  }

  public byte[] getInput()
  {
    return Input.getBytes();
  }

  public void setInput(byte[] value)
  {
    Input.setBytes(value);
  }

  public byte[] getOutput()
  {
    return Output.getBytes();
  }

  public String getInputFile()
  {
    return InputFile.getString();
  }

  public void setInputFile(String inputFile)
  {
    InputFile.setString(inputFile);
  }

  public String getOutputFile()
  {
    return OutputFile.getString();
  }

  public void setOutputFile(String outputFile)
  {
    OutputFile.setString(outputFile);
  }

  public boolean isOverwrite()
  {
    return overwrite;
  }

  public void setOverwrite(boolean overwrite)
  {
    this.overwrite = overwrite;
  }

  public boolean isBase64Wrapped()
  {
    return base64Wrapped;
  }

  public void setBase64Wrapped(boolean base64Wrapped)
  {
    this.base64Wrapped = base64Wrapped;
  }

  public KeyRecord getKey()
  {
    return (Key);
  }

  public void setKey(KeyRecord key)
  {
    Key = key;
  }

  public KeyRecord getRecipientKey()
  {
    return RecipientKey;
  }

  public void setRecipientKey(KeyRecord value)
  {
    RecipientKey = value;
  }

  @Override
  protected String handleProperty(ConfigOption config) throws CertException
  {
    // Each option returns its current value as text on a get, or stores the new value on a set. A
    // set falls through to return an empty string.
    if (config.is("CloseInputStreamAfterProcessing"))
    {
      if (config.isGet())
        return "" + closeInputAfterProcessing;
      else
        closeInputAfterProcessing = config.getBooleanValue();
    }
    else if (config.is("KeySize"))
    {
      if (config.isGet())
        return "" + keySize;
      else
        keySize = config.getIntValue();
    }
    else if (config.is("CloseOutputStreamAfterProcessing"))
    {
      if (config.isGet())
        return "" + closeOutputAfterProcessing;
      else
        closeOutputAfterProcessing = config.getBooleanValue();
    }
    else if (config.is("ExchangeAlgorithm"))
    {
      // ExchangeAlgorithm and SignatureAlgorithm are read-only here: a set is accepted and
      // ignored.
      if (config.isGet())
        return "";
    }
    else if (config.is("SignatureAlgorithm"))
    {
      if (config.isGet())
        return "http://www.w3.org/2000/09/xmldsig#elgamal";
    }
    else if (config.is("UseFIPSCompliantAPI"))
    {
      if (config.isGet())
        return super.handleProperty(config);

      // The engine is rebuilt only when the value actually changes, and only after the base class
      // has stored the new value.
      if (useFipsCompliantApi != config.getBooleanValue())
      {
        super.handleProperty(config);

        Engine = (ElGamalEngine)BitUtil.createEngine("elgamal");
      }
    }
    else
    {
      return super.handleProperty(config);
    }

    return "";
  }

  public void createKey()
  {
    try
    {
      // The configured keySize is pushed to the engine before generation. The new pair is loaded
      // into Key, and RecipientKey is untouched.
      writeKeySize(keySize);

      Engine.reset();

      KeyParameters kp =  Engine.generateKeyPair(true, false);

      Key.load(kp);
    }
    catch (EngineException e)
    {
      throw new CertException(e);
    }
  }

  public void decrypt()
  {
    TextBuffer2 input = new TextBuffer2();

    TextBuffer2 output = new TextBuffer2();

    int keySizeBytes = 0;

    openStreams();

    try
    {
      // The whole input is read into memory before any decoding.
      readInput(input);

      // With Base64 wrapping, the text is decoded first and the decoded bytes replace the input.
      if (base64Wrapped)
      {
        BitUtil.decodeBase64(input.getString(), output);

        input.copyFrom(output.getBytes(), output.length());

        output.clear();
      }

      // The ciphertext must split into two equal halves, so a 257-byte input is rejected with code
      // 112.
      if (input.length() % 2 == 1)
        throw new CertException(112, "Invalid input message length.");

      // With a 1024-bit key, encrypt writes 256 bytes, which are split here into two halves of
      // 128.
      int halfMessageLength = input.length() / 2;

      byte[][] halves = new byte [2][];

      halves [0] = new byte[halfMessageLength];

      halves [1] = new byte[halfMessageLength];

      System.arraycopy(input.getBytes(), 0, halves [0], 0, halfMessageLength);

      System.arraycopy(input.getBytes(), halfMessageLength, halves [1], 0, halfMessageLength);

      // The key is applied only after reading, so a missing Key is reported once the input has
      // already been consumed.
      applyKey();

      output.append(Engine.decrypt(halves));

      outputStream.write(output.getBytes());
    }
    catch (IOException ioe)
    {
      throw new CertException(104, "An I/O exception has occurred: " +
        CertException.describe(ioe));
    }
    catch (EngineException e)
    {
      throw new CertException(e);
    }
    finally
    {
      // closeStreams runs even on error, so streams opened here are closed and any in-memory
      // output is copied into Output.
      closeStreams();
    }
  }

  public void encrypt()
  {
    TextBuffer2 input = new TextBuffer2();

    int keySizeBytes = 0;

    openStreams();

    try
    {
      // Unlike decrypt, the recipient key is loaded before the input is read, so a missing
      // RecipientKey fails before any read.
      applyRecipientKey();

      readInput(input);

      // The engine returns two halves whose lengths can differ from the key size.
      byte[][] halves = Engine.encrypt(input.getBytes());

      keySizeBytes = readKeySize() / 8;

      TextBuffer2 output = new TextBuffer2();

      // Each half is padded or trimmed to the key size before it is written
      for (int i = 0; i < 2; ++i)
      {
        input.clear();

        // A 1024-bit key gives 128 bytes per half. A 127-byte half gets one leading zero, and a
        // 129-byte half loses one leading byte.
        int difference = keySizeBytes - halves [i].length;

        if (difference > 0)
          input.appendFill(difference, (char)0);

        input.appendBytes(halves [i], halves [i].length);

        if (difference < 0)
          input.removeLeading(-difference);

        // Unwrapped halves go straight to the stream. Wrapped halves are collected so both are
        // Base64 encoded together in one pass.
        if (base64Wrapped)
          output.appendBytes(input.getBytes(), input.length());
        else
          outputStream.write(input.getBytes());
      }

      if (base64Wrapped)
      {
        input.clear();

        BitUtil.encodeBase64(output.getBytes(), output.length(), input);

        outputStream.write(input.getBytes());
      }
    }
    catch (IOException ioe)
    {
      throw new CertException(104, "An I/O exception has occurred: " +
        CertException.describe(ioe));
    }
    catch (EngineException e)
    {
      throw new CertException(e);
    }
    finally
    {
      closeStreams();
    }
  }

  public void reset()
  {
    resetState();
  }

  public void setInputStream(InputStream inputStream)
  {
    this.inputStream = inputStream;
  }

  /**
   * Clears keys, buffers, file names and the overwrite and Base64 flags. Stream references,
   * keySize and the close options keep their values.
   */
  protected void resetState() throws CertException
  {
    Engine.reset();

    Key.clear();

    RecipientKey.clear();

    Input.clear();

    Output.clear();

    InputFile.clear();

    OutputFile.clear();

    overwrite = false;

    base64Wrapped = false;
  }

  private void applyKey()
  {
    if (Key.isEmpty())
      throw new CertException (102, "No Key specified.");

    KeyParameters kp = new KeyParameters();

    Key.exportTo(kp);

    try
    {
      Engine.setKey(kp);
    }
    catch (EngineException e)
    {
      throw new CertException(e);
    }

    keySize = readKeySize();
  }

  private void applyRecipientKey()
  {
    if (RecipientKey.isEmpty())
      throw new CertException (102, "No RecipientKey specified.");

    KeyParameters kp = new KeyParameters();

    RecipientKey.exportTo(kp);

    try
    {
      Engine.setKey(kp);
    }
    catch (EngineException e)
    {
      throw new CertException(e);
    }

    keySize = readKeySize();
  }

  private void openStreams()
  {
    // The overwrite check applies only when this class will open OutputFile itself; a caller
    // output stream skips it.
    if (outputStream == null &&
      OutputFile.length() > 0 &&
      !overwrite &&
      BitUtil.fileExists(OutputFile.getString()))
    {
      throw new CertException(111, "OutputFile already exists and Overwrite is False.");
    }

    inputOpened = false;
    outputOpened = false;

    if (inputStream == null)
    {
      inputOpened = true;

      // InputFile wins over Input when both are set.
      if (InputFile.length() > 0)
      {
        try
        {
          inputStream = new FileInputStream(InputFile.getString());
        }
        catch (FileNotFoundException ioe)
        {
          throw new CertException(305, "An I/O exception has occurred: " +
            CertException.describe(ioe));
        }
      }
      else
      {
        inputStream = new ByteArrayInputStream(Input.getBytes());
      }
    }
    else
    {
      // A caller input stream is closed afterwards only if CloseInputStreamAfterProcessing is
      // true.
      inputOpened = closeInputAfterProcessing;
    }

    if (outputStream == null)
    {
      outputOpened = true;

      if (OutputFile.length() > 0)
      {
        try
        {
          outputStream = new FileOutputStream(OutputFile.getString());
        }
        catch (FileNotFoundException ioe)
        {
          throw new CertException(306, "An I/O exception has occurred: " +
            CertException.describe(ioe));
        }
      }
      else
      {
        // Without OutputFile, the result is collected in memory and copied into Output by
        // closeStreams.
        outputStream = new ByteArrayOutputStream();
      }
    }
    else
    {
      outputOpened = closeOutputAfterProcessing;
    }
  }

  private void closeStreams()
  {
    try
    {
      if (inputOpened && inputStream != null)
      {
        inputStream.close();

        inputStream = null;
      }

      if (outputOpened && outputStream != null)
      {
        // In-memory output is copied to Output before closing. A caller-supplied
        // ByteArrayOutputStream is copied too whenever it is being closed.
        if (outputStream instanceof ByteArrayOutputStream)
          Output.setBytes(((ByteArrayOutputStream)outputStream).toByteArray());

        outputStream.close();

        // Clearing the reference makes the next call open a fresh source or sink instead of
        // reusing a closed one.
        outputStream = null;
      }
    }
    catch (IOException ioe)
    {
      throw new CertException(304, "Error writing data.");
    }
  }

  private void readInput(TextBuffer2 token) throws IOException
  {
    // Reads in 256 KiB chunks, and any read returning 0 or less ends the loop.
    byte[] buffer = new byte[256 * 1024];

    int length = 0;

    do
    {
      if ((length = inputStream.read(buffer)) > 0)
        token.appendBytes(buffer, length);
    }
    while (length > 0);
  }

  private int readKeySize()
  {
    try
    {
      return CryptoUtil.getKeySize(Engine);
    }
    catch (EngineException e)
    {
      throw new CertException(e);
    }
  }

  private void writeKeySize(int keySize)
  {
    try
    {
      CryptoUtil.setKeySize(Engine, keySize);
    }
    catch (EngineException e)
    {
      throw new CertException(e);
    }
  }

  @Override
  public void logEvent(int type, String id)
  {
    // Events are forwarded only when a StringIndexSink was given to the constructor.
    if (logSink != null)
      logSink.accept(type, id);
  }
}
