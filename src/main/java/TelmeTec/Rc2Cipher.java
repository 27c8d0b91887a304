/*
 * Static helpers that run RC2 in CBC mode with PKCS5 padding through javax.crypto, passing the IV
 * and the effective key size in bits through RC2ParameterSpec. Each method builds and initializes
 * its own Cipher, so no state is kept between calls. The stream variants read in 1 MiB chunks and
 * write cipher output as it is produced.
 */
package TelmeTec;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Rc2Cipher
{
  public static byte[] encrypt(byte[] data, byte[] key, byte[] iv, int bits) throws Exception
  {
    SecretKeySpec skeySpec = new SecretKeySpec(key, "RC2");

    Cipher cipher = Cipher.getInstance("RC2/CBC/PKCS5Padding");

    cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new RC2ParameterSpec(bits, iv));

    return cipher.doFinal(data);
  }

  public static byte[] decrypt(byte[] data, byte[] key, byte[] iv, int bits) throws Exception
  {
    SecretKeySpec skeySpec = new SecretKeySpec(key, "RC2");

    Cipher cipher = Cipher.getInstance("RC2/CBC/PKCS5Padding");

    cipher.init(Cipher.DECRYPT_MODE, skeySpec, new RC2ParameterSpec(bits, iv));

    return cipher.doFinal(data);
  }

  public static void encryptStream(byte[] header, InputStream inputStream,
    OutputStream outputStream, byte[] key, byte[] iv, int bits, Digest[] digesters) throws Exception
  {
    SecretKeySpec skeySpec = new SecretKeySpec(key, "RC2");

    Cipher cipher = Cipher.getInstance("RC2/CBC/PKCS5Padding");

    cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new RC2ParameterSpec(bits, iv));

    byte[] buffer = new byte[1 * 1024 * 1024];

    // The header is encrypted ahead of the stream body and becomes the start of the same
    // ciphertext.
    byte[] temp = cipher.update(header);

    outputStream.write(temp);

    // Each non-null digester is reset and fed the plaintext header, then every plaintext chunk, so
    // the digests cover header plus body rather than the ciphertext.
    for (int i = 0; i < digesters.length; ++i)
    {
      if (digesters [i] != null)
      {
        digesters [i].reset();

        digesters [i].transformBlock(header, 0, header.length, header, 0);
      }
    }

    int length = 0;

    // The loop stops at the first read that returns 0 or less.
    while ((length = inputStream.read(buffer)) > 0)
    {
      temp = cipher.update(buffer, 0, length);

      outputStream.write(temp);

      for (int i = 0; i < digesters.length; ++i)
      {
        if (digesters [i] != null)
          digesters [i].transformBlock(buffer, 0, length, buffer, 0);
      }
    }

    // doFinal pads and writes the last block, and the digesters are finished with zero extra
    // bytes.
    temp = cipher.doFinal();

    outputStream.write(temp);

    for (int i = 0; i < digesters.length; ++i)
    {
      if (digesters [i] != null)
      {
        digesters [i].transformFinalBlock(buffer, 0, 0);
      }
    }
  }

  public static void decryptStream(InputStream inputStream,
    OutputStream outputStream, byte[] key, byte[] iv, int bits) throws Exception
  {
    SecretKeySpec skeySpec = new SecretKeySpec(key, "RC2");

    Cipher cipher = Cipher.getInstance("RC2/CBC/PKCS5Padding");

    cipher.init(Cipher.DECRYPT_MODE, skeySpec, new RC2ParameterSpec(bits, iv));

    byte[] buffer = new byte[1 * 1024 * 1024];

    byte[] temp = new byte[0];

    int length = 0;

    while ((length = inputStream.read(buffer)) > 0)
    {
      temp = cipher.update(buffer, 0, length);

      outputStream.write(temp);
    }

    // doFinal checks and strips the padding, so truncated or wrongly keyed input fails here rather
    // than in the loop.
    temp = cipher.doFinal();

    outputStream.write(temp);
  }

  public static int blockSize(byte[] key, byte[] iv, int bits) throws Exception
  {
    SecretKeySpec skeySpec = new SecretKeySpec(key, "RC2");

    Cipher cipher = Cipher.getInstance("RC2/CBC/PKCS5Padding");

    cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new RC2ParameterSpec(bits, iv));

    // The Cipher is initialized first, so the key and IV must be acceptable even though only the
    // block size, 8 bytes for RC2, is returned.
    return cipher.getBlockSize();
  }
}
