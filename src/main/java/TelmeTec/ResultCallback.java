package TelmeTec;

/**
 * Told about a wrapped result: each row read, and the end (true when closed, false on an error).
 */
interface ResultCallback {

	void handle(ResultDescriptor result) throws Exception;

	void finish(boolean closed) throws Exception;
}
