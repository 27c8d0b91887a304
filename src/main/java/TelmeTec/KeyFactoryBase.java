package TelmeTec;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;

/**
 * A provider's key factory for one public-key algorithm, over the JDK's KeyFactory.
 */
public class KeyFactoryBase
{
	protected final KeyFactory factory;

	public KeyFactoryBase(String algorithm) throws GeneralSecurityException
	{
		factory = KeyFactory.getInstance(algorithm);
	}
}
