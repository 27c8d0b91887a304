package TelmeTec;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Binds a statement to the columns the returned rows carry, for the schema modes that take the
 * schema from the data rather than from metadata: every value name of the rows becomes a string
 * column, in the order first seen.
 */
class DynamicSchemaResolver extends SchemaColumnResolver {

	private final List<AuthContext> rows;
	private final ColumnList2 columns;

	DynamicSchemaResolver(AbstractConnection connection, String table, List<AuthContext> rows) {
		this(connection, table, rows, columnsOf(connection, table, rows));
	}

	private DynamicSchemaResolver(AbstractConnection connection, String table, List<AuthContext> rows, ColumnList2 columns) {
		super(connection, null, connection.getCatalog(), connection.getSchema(), table, tableMap(table, columns));
		this.rows = rows;
		this.columns = columns;
	}

	List<AuthContext> getRows() {
		return rows;
	}

	ColumnList2 getColumns() {
		return columns;
	}

	private static Hashtable<String, ColumnList2> tableMap(String table, ColumnList2 columns) {
		Hashtable<String, ColumnList2> map = new Hashtable<String, ColumnList2>();
		map.put(table.toLowerCase(), columns);
		return map;
	}

	private static ColumnList2 columnsOf(AbstractConnection connection, String table, List<AuthContext> rows) {
		List<String> seen = new ArrayList<String>();
		List<ColumnDescriptor> list = new ArrayList<ColumnDescriptor>();
		for (AuthContext row : rows) {
			for (String name : row.getNames()) {
				if (!seen.contains(name.toLowerCase())) {
					seen.add(name.toLowerCase());
					list.add(ColumnFactory.create(connection.getCatalog(), connection.getSchema(), table, name, "2000",
							list.size(), "string", false, true, null, "", "", "", false, null, false));
				}
			}
		}
		return new ColumnList2(list.toArray(new ColumnDescriptor[list.size()]));
	}
}
