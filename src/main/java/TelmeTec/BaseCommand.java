package TelmeTec;

import java.util.Hashtable;
import java.util.List;

/**
 * A statement run as a command: prepare reads the statement's table, buildResult runs the plan,
 * and the default plan runs the statement on the connection's engine with the command as the
 * statement handle. Subclasses change these steps for their kind of statement.
 */
class BaseCommand extends StatementHandle
{

	/** The statement the command runs. */
	protected SqlText context;

	/** The table the statement reads; set by prepare. */
	protected TableSource tableRef;

	/** The column lists of the statement's table, under its lower-case name; set by initialize. */
	protected Hashtable<String, ColumnList2> columnLists;

	/** The statement's query; set by prepare. */
	protected GraphQuery table;

	/** The connection the command runs on. */
	protected AbstractConnection session;

	private List<Param> values;

	private RecordSet result;

	public BaseCommand()
	{
	}

	/**
	 * Binds the command to the connection and the statement it runs.
	 */
	public BaseCommand bind(AbstractConnection session, String sql) throws Exception
	{

		init(session, sql);
		this.session = session;
		this.context = SqlText.of(sql);
		return this;

	}

	@Override
	public GraphQuery getQuery() throws Exception
	{
		return context;
	}

	public void setQuery(GraphQuery query)
	{
		context = (SqlText) query;
	}

	/**
	 * Runs the command with the given parameter values and returns its result.
	 */
	@Override
	public RecordSet execute(List<Param> values) throws Exception
	{

		this.values = values;
		execute();
		return result;

	}

	protected void execute() throws Exception
	{

		prepare();
		result = buildResult();

	}

	protected RecordSet buildResult() throws Exception
	{
		return createPlan();
	}

	protected void prepare() throws Exception
	{

		table = getQuery();
		tableRef = getSource();

	}

	/**
	 * Lists the columns of the statement's table.
	 */
	protected void initialize() throws Exception
	{

		columnLists = new Hashtable<String, ColumnList2>();

		if (tableRef != null && tableRef.getName() != null)
			columnLists.put(tableRef.getName().toLowerCase(), session.listColumns(null, null, tableRef.getName()));

		// the statement's columns are bound to its table's, as the engine binds a result's
		if (table != null && table.getFrom() != null && !columnLists.isEmpty())
		{
			if (table.getFrom().isSelectAll())
				setQuery(table = SelectExpander.expand(table, columnLists, null));
			table.getFrom().setResolver(new SchemaColumnResolver(session, null, tableRef.getCatalog(), tableRef.getSchema(), tableRef.getName(), columnLists));
		}

	}

	protected RecordSet createPlan() throws Exception
	{
		return super.execute(values);
	}

}
