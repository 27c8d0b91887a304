/*
 * Derives key, IV and MAC bytes from a password and salt with an iterated hash. The three public
 * methods differ only in the 64-byte diversifier, filled with 1, 2 or 3. All three share derive,
 * which builds salt-and-password blocks, hashes the diversifier and blocks count times per output
 * chunk, and adds each chunk into the blocks before the next. Hash algorithm, password and salt
 * are set beforehand through the setters; MD5 is the default.
 */
package TelmeTec;

public class KeyDerivation
{
  private static final int BLOCK_SIZE = 64;
  private String HashAlgorithm = "MD5";
  private String Password = "";
  private byte[] Salt = new byte[0];

  public String getHashAlgorithm()
  {
    return (HashAlgorithm);
  }

  public void setHashAlgorithm(String value)
  {
    HashAlgorithm = value;
  }

  public String getPassword()
  {
    return (Password);
  }

  public void setPassword(String value)
  {
    Password = value;
  }

  public byte[] getSalt()
  {
    return (Salt);
  }

  public void setSalt(byte[] value)
  {
    Salt = value;
  }

  public byte[] deriveKey(int count, int keySize) throws Exception
  {
    byte[] input = new byte[BLOCK_SIZE];

    for (int i = 0; i < BLOCK_SIZE; ++i)
      input [i] = 1;

    return (derive(count, input, keySize));
  }

  public byte[] deriveIv(int count, int keySize) throws Exception
  {
    byte[] input = new byte[BLOCK_SIZE];

    for (int i = 0; i < BLOCK_SIZE; ++i)
      input [i] = 2;

    return (derive(count, input, keySize));
  }

  public byte[] deriveMac(int count, int keySize) throws Exception
  {
    byte[] input = new byte[BLOCK_SIZE];

    for (int i = 0; i < BLOCK_SIZE; ++i)
      input [i] = 3;

    return (derive(count, input, keySize));
  }

  private byte[] derive(int count, byte[] input, int keySize) throws Exception
  {
    Digest digest = Digest.getInstance(HashAlgorithm);

    int hashSize = digest.getHashSizeBits() / 8;

    byte[] iv = null;

    byte[] salt = null;

    if (Salt == null || Salt.length == 0)
    {
      salt = CipherSettings.EMPTY_BYTES;
    }
    else
    {
      // The salt is repeated to fill whole 64-byte blocks: a 20-byte salt becomes 64 bytes and a
      // 70-byte salt becomes 128.
      int length = BLOCK_SIZE * (int)Math.ceil((double)Salt.length / (double)BLOCK_SIZE);

      salt = new byte[length];

      for (int i = 0; i < salt.length; ++i)
        salt[i] = Salt[i % Salt.length];
    }

    iv = null;

    byte[] passwordBytes = passwordBytes();

    byte[] iteration = null;

    // An empty password contributes no blocks, so the hashed data can be salt only, or nothing
    // when both are empty.
    if (passwordBytes == null || passwordBytes.length == 0)
    {
      iteration = CipherSettings.EMPTY_BYTES;
    }
    else
    {
      int length = BLOCK_SIZE * (int)Math.ceil((double)passwordBytes.length / (double)BLOCK_SIZE);

      iteration = new byte[length];

      for (int i = 0; i < iteration.length; ++i)
        iteration[i] = passwordBytes[i % passwordBytes.length];
    }

    ByteBuffer2 data = new ByteBuffer2();

    data.append(salt);

    data.append(iteration);

    iteration = data.toByteArray();

    // One digest per output chunk, rounded up. keySize 24 with MD5's 16-byte hash needs 2 chunks,
    // whose 32 bytes are cut to 24 at the end.
    int iterations = (int)Math.ceil((double)keySize / (double)hashSize);

    byte[] result = CipherSettings.EMPTY_BYTES;

    for (int i = 0; i < iterations; ++i)
    {
      digest.reset();

      // Each chunk hashes the diversifier followed by the current blocks. count 1 means a single
      // hash, and count 3 rehashes the digest twice more.
      digest.transformBlock(input, 0, input.length, input, 0);

      digest.transformFinalBlock(iteration, 0, iteration.length);

      byte[] digest2 = digest.getHash();

      for (int j = 1; j < count; ++j)
      {
        digest.reset();

        digest2 = digest.computeHash(digest2);
      }

      // The digest is repeated to 64 bytes so it can be added to a whole block.
      byte[] digestB = new byte[BLOCK_SIZE];

      for (int j = 0; j < digestB.length; ++j)
        digestB[j] = digest2[j % digest2.length];

      // Add the digest block plus one to every block of the salt and password data
      for (int j = 0; j < iteration.length / BLOCK_SIZE; ++j)
      {
        // Each block is a big-endian number. num carries from the last byte toward the first, and
        // the carry out of the first byte is dropped.
        int num = 1;

        for (int k = BLOCK_SIZE - 1; k >= 0; --k)
        {
          num += (iteration [(j * BLOCK_SIZE) + k] & 0xFF) + (digestB [k] & 0xFF);

          iteration [(j * BLOCK_SIZE) + k] = (byte)num;

          num >>= 8;
        }
      }

      // The chunk's digest is appended to the result unchanged by the block update above.
      byte[] data0 = ByteArrayUtils.copyOf(result);

      byte[] data1 = new byte[data0.length + digest2.length];

      System.arraycopy(data0, 0, data1, 0, data0.length);

      System.arraycopy(digest2, 0, data1, data0.length, digest2.length);

      result = data1;
    }

    ByteBuffer2 accumulator = new ByteBuffer2();

    accumulator.append(result);

    return accumulator.copyRange(0, keySize);
  }

  private byte[] passwordBytes() throws Exception
  {
    if (Password.length() == 0)
      return CipherSettings.EMPTY_BYTES;

    // The buffer is two bytes longer than the UTF-16BE text, so it ends with a zero 16-bit
    // terminator: "ab" becomes 00 61 00 62 00 00.
    byte[] passwordBytes = new byte[2 * (Password.length() + 1)];

    byte[] source = Password.getBytes("UTF-16BE");

    System.arraycopy(source, 0, passwordBytes, 0, source.length);

    return passwordBytes;
  }
}
