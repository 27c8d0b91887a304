/*
 * Implements an RC4 keystream. setKey builds the 256-entry permutation from the key and resets
 * both indexes, and transform overwrites a buffer with the next keystream bytes, saving the
 * indexes so that successive calls continue one stream.
 */
package TelmeTec;

public class Rc4Cipher extends BaseCipher
{
  private int [] sbox = new int [256];
  private int [] indexes = new int [2];

  public Rc4Cipher()
  {
    indexes [0] = indexes [1] = 0;
  }

  public void setKey (byte [] key)
  {
    indexes [0] = indexes [1] = 0;

    // A null or empty key only resets the indexes and leaves sbox as it was.
    if ((key == null) || (key.length == 0))
    {
      return;
    }

    for (int i = 0; i < 256; i++)
    {
      sbox [i] = i;
    }

    int t = 0;
    int index = 0;
    int swap = 0;
    int i1 = 0;

    for (int i = 0; i < 256; i++)
    {
      i1 = ((key[index] & 0xFF) + sbox[i] + i1) & 0xFF;
      swap     = sbox[i];
      sbox[i]  = sbox[i1];
      sbox[i1] = swap;
      // Key bytes repeat cyclically, so a 5-byte key supplies entries 0 to 4 again from position
      // 5.
      index = (index + 1) % key.length;
    }
  }

  public void process (byte [] buffer)
  {
    transform (buffer);
  }

  // Replaces the buffer contents with the next key stream bytes.

  @Override
  public void transform (byte [] buffer)
  {
    int index1, index2;
    int a = 0;

    if ((buffer == null) || (buffer.length <= 0))
    {
      return;
    }

    index1 = indexes [0];
    index2 = indexes [1];

    for (int count = 0; count < buffer.length; count++)
    {
      index1 = (index1 + 1) & 0xFF;
      index2 = (index2 + sbox [index1]) & 0xFF;
      a = sbox [index1];
      sbox [index1] = sbox [index2];
      sbox [index2] = a;
      buffer [count] = (byte)
        (sbox [(sbox [index1] + sbox [index2]) & 0xFF] & 0xFF);
    }

    indexes [0] = index1;
    indexes [1] = index2;
  }
}
