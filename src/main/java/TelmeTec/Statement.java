package TelmeTec;

/**
 * A parsed query and the operation the engine runs it as (AbstractQueryHandler.OP_*).
 */
public class Statement {

	private final GraphQuery query;
	private final int operation;

	public Statement(GraphQuery query, int operation) {
		this.query = query;
		this.operation = operation;
	}

	public GraphQuery getQuery() {
		return query;
	}

	public int getOperation() {
		return operation;
	}
}
