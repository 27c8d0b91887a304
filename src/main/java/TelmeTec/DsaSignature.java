package TelmeTec;

/**
 * A DSA signature factory class.
 */
public abstract class DsaSignature extends SignatureBase {

  /**
   * @return The default DSA signature implementation.
   */
  public static SignatureBase getDefault() throws Exception {
    // "DSA" is the only name getInstance accepts.
    return getInstance("DSA");
  }

  /**
   * Creates an instance of the named DSA signature implementation.
   *
   * @param name The name of the DSA implementation to retrieve.
   * @return The DSA signature implementation.
   * @throws CryptoException Thrown if the specified implementation is not
   *                         supported.
   */
  public static SignatureBase getInstance(String name)
    throws CryptoException {
    // Names are matched exactly and case sensitively; a null name throws a NullPointerException.
    if (name.equals("DSA")) {
      return new DsaImplementation();
    } else {
      throw new CryptoException("DSA implementation " + name + " is not supported.");
    }
  }

  /**
   * Signs the given data.
   *
   * @param buffer The data.
   * @return The result.
   */
  public abstract byte[] sign(byte[] buffer)
    throws CryptoException;

  /**
   * Generates a key.
   *
   * @param forSignature True if the generated key will be used for digital
   *                     signatures.
   * @return The generated key.
   */
  public abstract DsaKey generateKey(boolean forSignature)
    throws CryptoException;

  /**
   * Sets the key used for signing.
   *
   * @param key The key.
   */
  public abstract void setKey(DsaKey key)
    throws CryptoException;

  /**
   * Verifies the hash value and signature.
   *
   * @param hash The hash value.
   * @param sig  The signature.
   * @return True if the signature is verified.
   */
  public abstract boolean verify(byte[] hash, byte[] sig)
    throws CryptoException;

}
