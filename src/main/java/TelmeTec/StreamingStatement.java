package TelmeTec;

/**
 * A statement whose rows can be streamed instead of read through client cursors, which cap the
 * rows returned.
 */
public class StreamingStatement extends StatementHandle {

	public StreamingStatement(AbstractConnection connection, int kind, String sql) {
		super(connection, kind, sql);
	}

	/** Without client cursors no row limit applies. */
	public void setUseCursors(boolean useCursors) {
		if (!useCursors) {
			setLimit(-1);
		}
	}
}
