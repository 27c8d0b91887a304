package TelmeTec;

import java.util.Vector;

/**
 * CACHE [TEMP] [cacheTable] [(columns)] [ALTER SCHEMA] [SCHEMA ONLY] SELECT ... | GETDELETED FROM ...
 * The statement's table is the cache table; the SELECT (or GETDELETED) is the source.
 */
public class CacheStatement extends TableDescriptor
{
	private boolean temp;
	private boolean alterSchema;
	private boolean metadataOnly;
	private final Vector<String> columnNames = new Vector<String>();
	private TableDescriptor source;
	private String transactionId;
	private boolean beginTransaction, commitTransaction, rollbackTransaction;
	private String deleteCriteria;
	private boolean append, overwrite, keepTypeInfo, ignoreErrors;
	public boolean useBulkCopy;

	public CacheStatement(Session s, Connection2 connection) throws Exception
	{
		super(connection);
		this.commandType = s.expect("CACHE").value.toUpperCase();
		this.parameters = s.parameters;
		temp = s.accept("TEMP");
		if (s.peek().isName() && !s.peek().equals("SELECT") && !s.peek().equals("GETDELETED") && !s.peek().equals("ALTER") && !s.peek().equals("SCHEMA"))
		{
			tableSource = readTableName(s);
			tableName = tableSource.getName();
		}
		if (s.accept("("))
		{
			do
				columnNames.add(s.name());
			while (s.accept(","));
			s.expect(")");
		}
		if (s.accept("ALTER"))
		{
			s.expect("SCHEMA");
			alterSchema = true;
		}
		if (s.accept("SCHEMA"))
		{
			s.expect("ONLY");
			metadataOnly = true;
		}
		if (s.peek().equals("GETDELETED"))
			source = new DeleteCommand(s, connection);
		else
		{
			source = new SelectStatement(s, connection, false);
			s.expectEnd();
		}
		if (tableSource == null)
		{
			tableName = source.getTableName();
			tableSource = new TableSource(tableName);
		}
	}

	/** The SELECT or GETDELETED the cache is filled from. */
	@Override
	public TableDescriptor getSourceTable()
	{
		return source;
	}

	public SelectStatement getSelectStatement()
	{
		return source instanceof SelectStatement ? (SelectStatement) source : null;
	}

	/** The columns listed after the cache table. */
	@Override
	public Vector getColumns(String target)
	{
		return columnNames;
	}

	@Override
	public TableRefs getColumns()
	{
		return source.getColumns();
	}

	public boolean isGetDeleted()
	{
		return source instanceof DeleteCommand;
	}

	public boolean isTempCache()
	{
		return temp;
	}

	public boolean isAlterSchema()
	{
		return alterSchema;
	}

	public boolean isMetadataOnly()
	{
		return metadataOnly;
	}

	public String getTransactionId()
	{
		return transactionId;
	}

	public boolean isBeginTransaction()
	{
		return beginTransaction;
	}

	public boolean isCommitTransaction()
	{
		return commitTransaction;
	}

	public boolean isRollbackTransaction()
	{
		return rollbackTransaction;
	}

	public boolean hasDeleteCriteria()
	{
		return deleteCriteria != null;
	}

	public String getDeleteCriteria()
	{
		return deleteCriteria;
	}

	public boolean isAppend()
	{
		return append;
	}

	public boolean isOverwrite()
	{
		return overwrite;
	}

	public boolean isKeepTypeInfo()
	{
		return keepTypeInfo;
	}

	public boolean isIgnoreErrors()
	{
		return ignoreErrors;
	}
}
