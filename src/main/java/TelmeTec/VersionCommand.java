package TelmeTec;

/**
 * Version command.
 *
 */
class VersionCommand extends BaseCodec
{
  /**
   * Constructor. Sets the version.
   */
  public VersionCommand()
  {
    // Sets the inherited version field, which writeVersion sends after the command code.
    version = 2;
  }

  /**
   * Writes out version.
   * @param buffer the data buffer to write into.
   * @throws CryptoException is some i/o error occurs.
   */
  @Override
  public void writeVersion(ByteBuffer2 buffer) throws CryptoException
  {
    // Writes out the command code with version.
    buffer.writeHeader(commandCode,version);
  }
}
