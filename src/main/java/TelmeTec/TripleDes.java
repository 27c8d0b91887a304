package TelmeTec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>Triple DES (DES3) encryption based on JCE.</p>
 */
public class TripleDes
{
  //--------------------------------------------------------------------------
  // Public APIs
  //--------------------------------------------------------------------------

  /**
   * Encrypt a block of data in CBC mode with the given key and Initial Vector (IV).
   *
   * @param data The data block to encrypt
   * @param key  The DESede key
   * @param iv   The IV
   * @return The encrypted data
   * @throws Exception if the cipher cannot be created or the data cannot be encrypted
   */
  public static byte[] encrypt(byte[] data, byte[] key, byte[] iv)
      throws Exception
  {
    // The key must have a length DESede accepts (16 or 24 bytes) and the IV must be 8 bytes, or
    // init throws. PKCS5 padding rounds the output up to the next multiple of 8. For example, 10
    // bytes give 16 and 16 bytes give 24.
    SecretKeySpec keySpec = new SecretKeySpec(key, "DESede");
    Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));

    return cipher.doFinal(data);
  }
}
