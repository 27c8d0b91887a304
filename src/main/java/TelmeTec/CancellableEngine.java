package TelmeTec;

/**
 * An engine whose running request can be cancelled.
 */
public interface CancellableEngine {

	void cancel() throws Exception;
}
