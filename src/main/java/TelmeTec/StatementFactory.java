package TelmeTec;

/**
 * Makes the handle that runs a SQL text on a connection's engine.
 */
public class StatementFactory {

	/** Kind 1 is a statement, 4 a procedure call. */
	public StatementHandle create(AbstractConnection connection, int kind, String sql) throws Exception {
		GraphQuery query = kind == 1 ? GraphQuery.parse(sql) : null;
		if (query != null && query.getInfo() != null)
			return new CsvExportCommand().bind(connection, sql);
		// a SELECT * without a WHERE from a metadata table whose rows the connection holds is answered from them
		ColumnSource model = query != null && connection.getMetadataIndex() != null ? query.getModel() : null;
		if (model != null && model.isMetadata() && model.isSelectAll() && model.getWhere() == null && !connection.getMetadataIndex().getRows(model.getTableName()).isEmpty()) {
			return new TableLookupCommand().bind(connection, sql);
		}
		return new StatementHandle(connection, kind, sql);
	}
}
