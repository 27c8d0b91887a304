package TelmeTec;

/**
 * Rewrites a query over a virtual table into a plain query of the columns its result has.
 */
class QueryRewriter
{

	public static GraphQuery rewrite(GraphQuery query, RecordSet result) throws Exception
	{

		StringBuilder sql = new StringBuilder("SELECT ");
		ColumnInfo[] columns = result.getColumns();

		for (int i = 0; i < columns.length; i++)
			sql.append(i > 0 ? "," : "").append("[").append(columns[i].getName()).append("]");

		sql.append(" FROM [").append(query.getTable().getName()).append("]");

		return GraphQuery.prepare(sql.toString());

	}

}
