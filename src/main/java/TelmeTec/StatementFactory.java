package TelmeTec;

/**
 * Makes the handle that runs a SQL text on a connection's engine.
 */
public class StatementFactory {

	/** Kind 1 is a statement, 4 a procedure call. */
	public StatementHandle create(AbstractConnection connection, int kind, String sql) throws Exception {
		if (kind == 1 && GraphQuery.parse(sql).getInfo() != null)
			return new CsvExportCommand().bind(connection, sql);
		// a SELECT * from a metadata table whose rows the connection holds is answered from them
		ColumnSource model = kind == 1 && connection.getMetadataIndex() != null ? GraphQuery.parse(sql).getModel() : null;
		if (model != null && model.isMetadata() && model.isSelectAll() && !connection.getMetadataIndex().getRows(model.getTableName()).isEmpty()) {
			return new TableLookupCommand().bind(connection, sql);
		}
		return new StatementHandle(connection, kind, sql);
	}
}
