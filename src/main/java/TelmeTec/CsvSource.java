package TelmeTec;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A CSV file as a table: CREATE TABLE starts the file with a header of the column names, and each
 * INSERT with parameters adds a line of their values. The file is the connection's "_connection"
 * property.
 */
class CsvSource extends Source {

	private ConnectionContext connection;

	private Writer writer = null;

	public CsvSource(ConnectionContext connection) {
		this.connection = connection;
	}

	public void setConnection(ConnectionContext connection) {
		this.connection = connection;
	}

	@Override
	public void close() throws Exception {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}

	@Override
	public void execute(Statement statement) throws Exception {
		if (statement.getQuery().getStatement() instanceof CreateTableStatement) {
			executeWithParams(statement, null, 0);
		}
	}

	@Override
	public UpdateCountResult executeWithParams(Statement statement, List params, int options) throws Exception {
		TableDescriptor d = statement.getQuery().getStatement();
		if (d instanceof CreateTableStatement) {
			close();
			writer = new OutputStreamWriter(new FileOutputStream(connection.getProperty("_connection")), StandardCharsets.UTF_8);
			TableRefs<ColumnDef> columns = ((CreateTableStatement) d).getColumns();
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < columns.size(); i++) {
				line.append(i > 0 ? "," : "").append(quote(columns.get(i).name));
			}
			writer.write(line.append("\r\n").toString());
			return new UpdateCountResult(0);
		}
		if (writer == null) {
			writer = new OutputStreamWriter(new FileOutputStream(connection.getProperty("_connection"), true), StandardCharsets.UTF_8);
		}
		StringBuilder line = new StringBuilder();
		for (int i = 0; params != null && i < params.size(); i++) {
			Object value = ((Param) params.get(i)).getValue();
			line.append(i > 0 ? "," : "").append(value == null ? "" : quote(value.toString()));
		}
		writer.write(line.append("\r\n").toString());
		return new UpdateCountResult(1);
	}

	@Override
	public void reset() throws Exception {
		close();
	}

	/** A value with a comma, quote or line break is quoted, its quotes doubled. */
	static String quote(String value) {
		if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
			return value;
		}
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}
}
