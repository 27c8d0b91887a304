package TelmeTec;

import java.util.List;

/**
 * Abstract superclass of the crypto providers.
 */
abstract class CryptoProvider
{
  /**
   * Shared by all callers and replaced only through setDefaultProvider.
   */
  private static CryptoProvider defaultProvider = new DefaultCryptoProvider();


  /**
   * Instantiates a class using its zero-argument constructor.
   *
   * @param providerClass The class to instantiate
   * @return The new instance
   * @throws Exception if the class cannot be instantiated.
   */
  public static Object newInstance(Class providerClass) throws Exception
  {
    // Class.newInstance needs an accessible zero-argument constructor. It also lets any exception
    // from that constructor escape without wrapping.
    return providerClass.newInstance();
  }


  /**
   * Sets the default crypto provider to a newly created provider.
   *
   * @param useFipsValidation Passed to <code>createProvider</code>.
   */
  public static void setDefaultProvider(boolean useFipsValidation)
  {
    // The flag has no effect, since createProvider always returns a new default provider.
    setDefaultProvider(createProvider(useFipsValidation));
  }


  /**
   * Sets the default crypto provider, using a provider name or provider instance.
   * An empty name or the default provider's name selects the default provider.
   *
   * @param provider The provider instance or name.
   * @throws DigestParameterException if the provider cannot be instantiated.
   */
  public static void setDefaultProvider(Object provider)
  {
    // Any other argument type, null included, leaves the current default unchanged.
    if (provider instanceof CryptoProvider)
      defaultProvider = (CryptoProvider)provider;
    else if (provider instanceof String)
    {
      String providerName = (String)provider;
      // An empty name and the built-in default name both give a fresh default provider rather than
      // a named lookup.
      if(providerName == null || providerName.length() == 0 || ByteDecoder.equalsIgnoreCase(providerName, "/n software Default Crypto Provider"))
        defaultProvider = new DefaultCryptoProvider();
      else 
      {
        try
        {
          // Failures are rethrown as DigestParameterException with code 202, keeping the original
          // as the cause.
          defaultProvider = new NamedCryptoProvider(providerName);
        }
        catch(Exception e)
        {
          throw new DigestParameterException(e, 202, "Could not set default crypto provider: " + DigestParameterException.describe(e));
        }
      }
    }
  }

  
  /**
   * Returns the current default crypto provider.
   *
   * @return the provider
   */
  public static CryptoProvider getDefaultProvider()
  {
    return defaultProvider;
  }


  /**
   * Creates a new default crypto provider. The argument is ignored.
   *
   * @param useFipsValidation Ignored.
   */
  public static CryptoProvider createProvider(boolean useFipsValidation)
  {
    return new DefaultCryptoProvider();
  }


  /**
   * Returns the name of the provider.
   */
  public abstract String getName();


  /**
   * Returns a list of the Signature algorithms (as Strings) supported by the provider.
   *
   * @throws ResetException If the algorithms could not be determined.
   */
  public abstract List getSignatureAlgorithms() throws ResetException;


  /**
   * Returns a list of the Digest algorithms (as Strings) supported by the provider.
   *
   * @throws ResetException If the algorithms could not be determined.
   */
  public abstract List getDigestAlgorithms() throws ResetException;


  /**
   * Returns a list of the Cipher algorithms (as Strings) supported by the provider.
   *
   * @throws ResetException If the algorithms could not be determined.
   */
  public abstract List getCipherAlgorithms() throws ResetException;


  /**
   * Returns whether any algorithm name in the list matches the given name.
   */
  private boolean containsMatch(List algInfoList, String algName)
  {
    String algorithm;

    // Linear scan that stops at the first match. An empty list gives false.
    for (int i = 0; i < algInfoList.size(); i++)
    {
      // A non-String element throws ClassCastException, which the supports methods turn into
      // false.
      algorithm = (String)algInfoList.get(i);
      if (NameMatcher.matches(algName, algorithm))
        return true;
    }
    return false;
  }


  /**
   * Returns whether the provider supports the Signature algorithm; false on any error.
   */
  public boolean supportsSignatureAlgorithm(String algName)
  {
    // Any exception, from lookup or from matching, reads as not supported. Callers cannot tell a
    // failure from an absent algorithm.
    try
    {
      List algInfoList = getSignatureAlgorithms();
      return containsMatch(algInfoList, algName);
    }
    catch(Exception e)
    {
      return false;
    }
  }


  /**
   * Returns whether the provider supports the Digest algorithm; false on any error.
   */
  public boolean supportsDigest(String algName)
  {
    // Same rule as above: any error gives false.
    try
    {
      List algInfoList = getDigestAlgorithms();
      return containsMatch(algInfoList, algName);
    }
    catch(Exception e)
    {
      return false;
    }
  }


  /**
   * Returns whether the provider supports the Cipher algorithm; false on any error.
   */
  public boolean supportsCipher(String algName)
  {
    try
    {
      List algInfoList = getCipherAlgorithms();
      return containsMatch(algInfoList, algName);
    }
    catch(Exception e)
    {
      return false;
    }
  }


  /**
   * Returns a Signature provider.
   *
   * @param algName The algorithm of the Signature provider to return.
   * @throws ResetException If the provider could not be returned.
   */
  public abstract SignatureProvider getSignature(String algName) throws ResetException;


  /**
   * Returns a Digest provider.
   *
   * @param algName The algorithm of the Digest provider to return.
   * @throws ResetException If the provider could not be returned.
   */
  public abstract DigestBase getDigest(String algName) throws ResetException;


  /**
   * Returns a Mac provider.
   *
   * @param algName The algorithm of the Mac provider to return.
   * @throws ResetException If the provider could not be returned.
   */
  public abstract DigestBase getMac(String algName) throws ResetException;


  /**
   * Returns a Random provider.
   *
   * @param algName The algorithm of the Random provider to return.
   * @throws ResetException If the provider could not be returned.
   */
  public abstract RandomSource getRandom(String algName) throws ResetException;


  /**
   * Returns a Cipher provider.
   *
   * @param algName The algorithm of the Cipher provider to return.
   * @throws ResetException If the provider could not be returned.
   */
  public abstract CipherBase2 getCipher(String algName) throws ResetException;


  public abstract KeyFactoryBase getKeyFactory(String algName) throws ResetException;
}
