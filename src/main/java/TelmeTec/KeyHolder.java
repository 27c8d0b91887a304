package TelmeTec;

/**
 * The key material of a component: an RSA key (empty until one is set) and the format number
 * of the KeyFormat setting.
 */
public class KeyHolder
{
	private KeyObject key = new KeyObject();
	private int format;

	public void clear()
	{
		key = new KeyObject();
	}

	public boolean isEmpty()
	{
		return key.publicKey == null && key.privateKey == null;
	}

	public void setKey(KeyObject value)
	{
		key = value;
	}

	public void copyTo(KeyObject target)
	{
		target.publicKey = key.publicKey;
		target.privateKey = key.privateKey;
	}

	public int getFormat() { return format; }
	public void setFormat(int value) { format = value; }
}
