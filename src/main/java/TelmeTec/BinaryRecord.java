/*
 * Mutable holder for a kind code, timestamp and payload bytes.
 */
package TelmeTec;

public class BinaryRecord
{
	public short kind = 0;

	public long timestamp = 0;

	public byte[] payload = null;
}
