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
				// of the aggregates only COUNT has an answer here, the service's count of the rows
				Object[] args = f == null ? null : constants((MetadataColumn) column);
				if (f != null && (f.isAggregate() ? f.getName().equals("COUNT") : args != null)) {
					values.put(alias.toLowerCase(), new Value2(f, (MetadataColumn) column, f.isAggregate() ? null : f.evaluate(args)));
				}
			} else if (column.isConstant()) {
				results.put(alias.toLowerCase(), column.getValue());
			}
		}
	}

	/**
	 * The function's arguments when all are literals (a whole number as a Long, another number as
	 * a Double); null when one is not: such a function is computed per row, not here.
	 */
	private static Object[] constants(MetadataColumn column) {
		TableRefs<Item> params = column.getParameters();
		Object[] args = new Object[params == null ? 0 : params.size()];
		for (int i = 0; i < args.length; i++) {
			if (!(params.get(i) instanceof Field) || ((Field) params.get(i)).isParameter() || ((Field) params.get(i)).getValue() == null) {
				return null;
			}
			Result r = ((Field) params.get(i)).getValue();
			args[i] = r.getValue();
			if (r.getType() == Type.NUMBER) {
				String n = r.getValue().toString();
				args[i] = n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
			}
		}
		return args;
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
