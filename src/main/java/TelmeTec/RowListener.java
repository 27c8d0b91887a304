package TelmeTec;

/**
 * Is handed each row a ResponseParser reads, while the row is the context's current row; the
 * listener pushes it (context.push) to output it.
 */
public interface RowListener {
	void onRow(ConnectorContext context) throws ScriptException;
}
