package TelmeTec;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

/**
 * The default crypto provider: algorithms of the JDK's installed security providers, digests
 * (RIPEMD160 from Bouncy Castle) through DigestBase, ciphers through SymmetricCipher.
 */
class DefaultCryptoProvider extends CryptoProvider
{
	@Override
	public String getName()
	{
		// An empty name selects this provider again in setDefaultProvider.
		return "";
	}

	protected Provider[] providers()
	{
		return Security.getProviders();
	}

	private List algorithms(String type)
	{
		List list = new ArrayList();
		for (Provider provider : providers())
			for (Provider.Service service : provider.getServices())
				if (service.getType().equals(type) && !list.contains(service.getAlgorithm()))
					list.add(service.getAlgorithm());
		return list;
	}

	@Override
	public List getSignatureAlgorithms() { return algorithms("Signature"); }

	@Override
	public List getDigestAlgorithms() { return algorithms("MessageDigest"); }

	@Override
	public List getCipherAlgorithms() { return algorithms("Cipher"); }

	@Override
	public SignatureProvider getSignature(String algName) throws ResetException
	{
		if (algName.equalsIgnoreCase("RSA"))
			return new RsaSigner();
		if (algName.equalsIgnoreCase("DSA"))
			return new DsaSigner();
		throw new ResetException("Signature algorithm " + algName + " is not supported.");
	}

	@Override
	public DigestBase getDigest(String algName) throws ResetException
	{
		return new DigestBase(algName, null);
	}

	@Override
	public DigestBase getMac(String algName) throws ResetException
	{
		return new KeyedMac(algName);
	}

	@Override
	public RandomSource getRandom(String algName) throws ResetException
	{
		if (!algName.equalsIgnoreCase("RNG"))
			throw new ResetException("Random algorithm " + algName + " is not supported.");
		return new RandomSource();
	}

	@Override
	public CipherBase2 getCipher(String algName) throws ResetException
	{
		return new SymmetricCipher(algName);
	}

	@Override
	public KeyFactoryBase getKeyFactory(String algName) throws ResetException
	{
		try
		{
			return new KeyFactoryBase(algName);
		}
		catch (GeneralSecurityException e)
		{
			throw new ResetException("Key algorithm " + algName + " is not supported.");
		}
	}
}
