package TelmeTec;

/**
 * Receives an HTTP response (see BatchPartSender): content type, charset, OData version, body.
 */
public interface ResponseHandler {
	default void setContentType(String contentType) {
	}

	void setCharset(String charset);

	default void setCharacterEncoding(String encoding) {
	}

	/** the OData version the response declares */
	void onRootName(String version) throws ODataException;

	/** true once the handler needs no more data */
	boolean isFinished();

	void setRawValue(String text);

	default void setContentRoot(String rootName) {
	}

	default void finish() throws ODataException {
	}

	default void writeMetadata() throws ODataException {
	}

	default void flushEntries() throws ODataException {
	}
}
