package TelmeTec;

/** Receives decrypted content. */
public interface ContentSink
{
	void write(byte[] buffer, int offset, int length);
}
