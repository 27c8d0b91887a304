package TelmeTec;

/**
 * Wait and notify on a component's lock object; callers hold the lock.
 */
public class LockHelper
{
	public static void notifyWaiters(Object lock)
	{
		lock.notifyAll();
	}

	/** Waits up to ms milliseconds; an interrupt ends the wait early. */
	public static void waitOn(Object lock, int ms)
	{
		try
		{
			lock.wait(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/** Copies length bytes, as System.arraycopy. */
	public static void copyBytes(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length)
	{
		System.arraycopy(source, sourceOffset, target, targetOffset, length);
	}

	public static void put(java.util.Hashtable table, Object key, Object value)
	{
		table.put(key, value);
	}

	public static Object get(java.util.Hashtable table, Object key)
	{
		return table.get(key);
	}
}
