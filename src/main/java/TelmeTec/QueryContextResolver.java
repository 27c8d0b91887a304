package TelmeTec;

import java.util.Hashtable;
import java.util.List;

/**
 * What the select list of a query computes itself: its function columns (with the connection's
 * function of that name) and its constants, by lower-case alias.
 */
public class QueryContextResolver implements ColumnCache {

	private final AbstractConnection connection;
	private final Hashtable<String, Value2> values = new Hashtable<String, Value2>();
	private final Hashtable<String, Result> results = new Hashtable<String, Result>();

	public QueryContextResolver(AbstractConnection connection) {
		this.connection = connection;
	}

	public void bind(GraphQuery query, List<Param> params) throws Exception {
		values.clear();
		results.clear();
		if (query == null || query.getSelect() == null || query.getSelect().getColumns() == null) {
			return;
		}
		for (ColumnBase column : query.getSelect().getColumns()) {
			String alias = column.hasAlias() ? column.getAlias() : column.getName();
			if (alias == null) {
				continue;
			}
			if (column instanceof MetadataColumn) {
				Function f = null;
				try {
					f = connection.getFunction(column.getName());
				} catch (Exception e) {
					// not a function of this connection: the column is bound as a table column
				}
				if (f != null) {
					values.put(alias.toLowerCase(), new Value2(f, (MetadataColumn) column, null));
				}
			} else if (column.isConstant()) {
				results.put(alias.toLowerCase(), column.getValue());
			}
		}
	}

	@Override
	public Value2 getValueInfo(String alias) {
		return alias == null ? null : values.get(alias.toLowerCase());
	}

	@Override
	public Result getResultInfo(String alias) {
		return alias == null ? null : results.get(alias.toLowerCase());
	}
}
