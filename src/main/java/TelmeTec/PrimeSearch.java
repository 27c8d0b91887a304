package TelmeTec;

import java.math.BigInteger;

/**
 * Walks start, start + step, ... while the value is at most end; next gives null after the end.
 */
public class PrimeSearch
{
	private BigInteger current;
	private final BigInteger end;
	private final BigInteger step;

	public PrimeSearch(BigInteger start, BigInteger end, BigInteger step)
	{
		current = start;
		this.end = end;
		this.step = step;
	}

	public BigInteger next()
	{
		if (current.compareTo(end) > 0)
			return null;
		BigInteger value = current;
		current = current.add(step);
		return value;
	}
}
