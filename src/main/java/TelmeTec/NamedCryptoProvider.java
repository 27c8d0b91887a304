package TelmeTec;

import java.security.Provider;
import java.security.Security;

/**
 * A crypto provider that lists the algorithms of one installed JDK security provider, chosen by
 * name.
 */
class NamedCryptoProvider extends DefaultCryptoProvider
{
	private final Provider provider;

	NamedCryptoProvider(String name) throws ResetException
	{
		provider = Security.getProvider(name);
		if (provider == null)
			throw new ResetException("No security provider named " + name + ".");
	}

	@Override
	public String getName()
	{
		return provider.getName();
	}

	@Override
	protected Provider[] providers()
	{
		return new Provider[] { provider };
	}
}
