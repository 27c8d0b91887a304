package TelmeTec;

import java.security.SecureRandom;

/**
 * The providers' secure random source ("RNG"), with bounded ints for padding bytes.
 */
public class RandomSource extends SecureRandomSource
{
	private final SecureRandom random = new SecureRandom();

	/** A uniform value in [0, bound). */
	public int nextInt(int bound)
	{
		return random.nextInt(bound);
	}
}
