package TelmeTec;

import java.math.BigInteger;

/**
 * Base of the key agreements: the two key components that the subclass reads, and the name
 * given to initialize.
 */
abstract class KeyAgreement
{
	protected BigInteger firstComponent;
	protected BigInteger secondComponent;
	protected String name;

	protected void initialize(String name)
	{
		this.name = name;
	}
}
