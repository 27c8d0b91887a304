package TelmeTec;

/**
 * A command that reads one table of a planned statement: it makes the source command, starts it,
 * takes its columns and copies its rows, page by page, into a row sink, and releases it.
 *
 * @param <C> the settings the command is made with
 * @param <R> the source command
 */
public abstract class TableCommand<C, R>
{
	private final C context;
	private final boolean paramsOnly;
	private final TableSource from;
	private ColumnInfo[] columns;

	/** Offset, limit, max, cancel, mode and actions are the source's business: the clauses carry them. */
	protected TableCommand(C context, boolean paramsOnly, int offset, int limit, int max, int cancel, TableSource from, int mode, Options actions)
	{
		this.context = context;
		this.paramsOnly = paramsOnly;
		this.from = from;
	}

	protected abstract ColumnInfo[] fetchColumns(R command, Schema schema) throws Exception;

	protected abstract void release(R command) throws Exception;

	protected abstract R createCommand(C context, Context script, TableSource from, boolean paramsOnly) throws Exception;

	protected abstract void start(R command) throws Exception;

	/** Adds the next rows to the sink; null when there are none left. */
	protected abstract RowSink fetchRows(R command, RowSink sink) throws Exception;

	protected abstract void bindParams(R command, RowListener listener) throws Exception;

	/** Runs the command for the planned statement; the rows come back, the columns stay in getColumns. */
	public RowSink execute(Context script) throws Exception
	{
		R command = createCommand(context, script, from, paramsOnly);
		try
		{
			bindParams(command, null);
			start(command);
			columns = fetchColumns(command, script.getSchema());
			RowSink sink = new RowSink();
			while (fetchRows(command, sink) != null)
				;
			return sink;
		}
		finally
		{
			release(command);
		}
	}

	public ColumnInfo[] getColumns()
	{
		return columns;
	}
}
