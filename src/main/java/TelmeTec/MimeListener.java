package TelmeTec;

/** Events of a MimeMessage: each decoded header (part -1 is the root) and the progress in percent. */
public interface MimeListener
{
	void onHeader(int partIndex, String name, byte[] value);

	void onProgress(int percent);
}
