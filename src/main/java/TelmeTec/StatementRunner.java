package TelmeTec;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Runs one request of the engine: the inputs and the schema row go to the provider as its input
 * item, the context variables as its attributes, and the rows it writes go to the collector.
 */
public class StatementRunner {

	private ScriptContext context = new ScriptContext();
	private RowCollector collector;
	private Hashtable inputs;
	private AuthContext schemaRow;
	private ValueProvider[] providers;

	/** The folder of native libraries and the trace source are for script files, which this runner does not run. */
	public StatementRunner(Object parent, String path, TraceSource trace) {
	}

	public void reset() {
		context = new ScriptContext();
		collector = null;
		inputs = null;
		schemaRow = null;
		providers = null;
	}

	public ScriptContext getContext() {
		return context;
	}

	public void setRowCollector(RowCollector collector) {
		this.collector = collector;
	}

	public void setInputs(Hashtable inputs) {
		this.inputs = inputs;
	}

	public void setValueProviders(ValueProvider[] providers) {
		this.providers = providers;
	}

	/** The input row that carries the column schema of the statement; made on first use. */
	public AuthContext getSchemaRow() {
		if (schemaRow == null) {
			schemaRow = new ConnectionProperties();
		}
		return schemaRow;
	}

	public void run(ConnectorProvider provider) throws Exception {
		ConnectionProperties item = new ConnectionProperties();
		if (inputs != null) {
			Enumeration keys = inputs.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				Object value = inputs.get(key);
				item.set(key.toString(), value == null ? null : value.toString());
			}
		}
		if (schemaRow != null) {
			item.copyFrom(schemaRow);
		}
		GraphQuery query = (GraphQuery) context.getVariables().get("query");
		if (query != null && !query.isQuery()) {
			TableRefs<ColumnAssignment> values = query.getInsert() != null ? query.getInsert().getValues() : query.getUpdate() != null ? query.getUpdate().getAssignments() : null;
			for (int i = 0; values != null && i < values.size(); i++) {
				item.set(values.get(i).getName(), values.get(i).getValue().evaluate((String) null));
			}
			addKeyValues(item, query.getCriteria());
		}
		ConnectorContext ctx = new ConnectorContext(item, new Hashtable<String, Object>(context.getVariables()));
		// the provider may run statements on this runner (a table's columns), which reset it
		RowCollector target = collector;
		provider.execute(ctx);
		ctx.flush();
		for (AuthContext row : ctx.getRows()) {
			target.add(row);
		}
	}

	/** The "column = value" terms of a WHERE (joined by AND) name the row an UPDATE or DELETE changes. */
	private static void addKeyValues(AuthContext item, Item c) throws Exception {
		if (c instanceof LogicalCondition && ((LogicalCondition) c).getOperator() == LogicalOperator.And) {
			addKeyValues(item, ((LogicalCondition) c).getLeft());
			addKeyValues(item, ((LogicalCondition) c).getRight());
		} else if (c instanceof Comparison && ((Comparison) c).getOperator() == ComparisonOperator.EQUAL && ((Comparison) c).getLeft() instanceof ColumnReference && ((Comparison) c).getRight().isConstant()) {
			item.set(((ColumnReference) ((Comparison) c).getLeft()).getName(), ((Comparison) c).getRight().evaluate((String) null));
		}
	}
}
