package TelmeTec;

//--------------------
//ChecksumBase
//base class providing base interface
//--------------------

abstract class ChecksumBase
{
  //Public methods
  public abstract void update(long blockSize, byte[] buffer, int start, int length);
  /**
   * Both methods take a byte range given by start and length.
   */
  public abstract long computeChecksum(byte[] value, int start, int length);
}
