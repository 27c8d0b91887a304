/*
 * Sets fixed flags and kind, then initializes, discarding any failure; clone copies state into a
 * fresh instance.
 */
package TelmeTec;

public class SecureBuffer extends BaseSettings {

	public SecureBuffer()
	{
		this.flags = 0x100;
		this.kind = 0x88;
		try
		{
			initialize();
		}
		catch(Exception ee) {};
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		SecureBuffer clone = new SecureBuffer();
	
		copyTo(clone);
	
		return clone;

	}
}
