package TelmeTec;

/**
 * Receives the log lines and the progress (bytes done, percent or -1) of a component.
 */
public interface ProgressListener2
{
	void onLog(int level, String message);

	void onProgress(long bytes, int percent);
}
