/*
 * Holds salt, IV, key, MAC, tag, counters and block arrays as public mutable fields with no
 * behavior; every array starts null and complete starts true.
 */
package TelmeTec;

/** Class to hold crypto data. */
public class CryptoParams
{
	public byte[] salt = null;
	public byte[] iv = null;
	public byte[] key = null;
	public byte[] mac = null;

	public int iterations = 0;
	public int offset = 0;
	public boolean complete = true;

	public long totalBytes = 0;
	public long position = 0;

	public long[] longBlocks = null;
	public long[] longKeys = null;

	public byte[] tag = null;

	public int[] intBlocks = null;
	public int count = 0;

}
