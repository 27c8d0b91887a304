package TelmeTec;

/**
 * An ElGamal key as unsigned big-endian components: prime p, generator g, public value y and,
 * for a private key, the secret x (empty otherwise).
 */
public class KeyRecord
{
	private byte[] p, g, y, x;

	public void load(KeyParameters kp) throws EngineException
	{
		p = kp.readBytes();
		g = kp.readBytes();
		y = kp.readBytes();
		x = kp.hasMore() ? kp.readBytes() : new byte[0];
	}

	public void exportTo(KeyParameters kp)
	{
		kp.writeBytes(p);
		kp.writeBytes(g);
		kp.writeBytes(y);
		kp.writeBytes(x);
	}

	public void clear()
	{
		p = g = y = x = null;
	}

	public boolean isEmpty()
	{
		return p == null || p.length == 0;
	}
}
