package TelmeTec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Helper that data-source providers get from a connection (AbstractConnection.getHelper): the
 * connection's temporary tables, such as a subquery's rows or LastResultInfo, by name.
 */
public class ConnectionHelper {

	private static class Table {
		ColumnInfo[] columns;
		final List<AuthContext> rows = new ArrayList<AuthContext>();
	}

	private static final Map<AbstractConnection, Map<String, Table>> tables = Collections.synchronizedMap(new WeakHashMap<AbstractConnection, Map<String, Table>>());

	protected final AbstractConnection connection;
	private String lastCleared;

	public ConnectionHelper(AbstractConnection connection) {
		this.connection = connection;
	}

	private Table table(String name) {
		Map<String, Table> all = tables.computeIfAbsent(connection, c -> Collections.synchronizedMap(new HashMap<String, Table>()));
		return all.computeIfAbsent(name.toLowerCase(), n -> new Table());
	}

	/** The rows of a temporary table. */
	public AuthContext[] readTable(String name) {
		return table(name).rows.toArray(new AuthContext[0]);
	}

	public void clearTable(String name) {
		table(name).rows.clear();
		lastCleared = name;
	}

	/** Defines the columns of the table last cleared: rows inserted keep only these names. */
	public void defineColumns(ColumnInfo[] columns) {
		table(lastCleared).columns = columns;
	}

	public void insertRow(String name, AuthContext row) {
		Table t = table(name);
		AuthContext stored = new AuthContext();
		if (t.columns == null) {
			stored.copyFrom(row);
		}
		else {
			for (ColumnInfo column : t.columns) {
				stored.set(column.getName(), row.get(column.getName()));
			}
		}
		t.rows.add(stored);
	}
}
