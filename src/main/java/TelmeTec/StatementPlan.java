package TelmeTec;

/**
 * How a statement is run: passed through to the data source as written, or parsed by the engine.
 */
public class StatementPlan {

	private final Statement statement;
	private final boolean passthrough;

	public StatementPlan(Statement statement, boolean passthrough) {
		this.statement = statement;
		this.passthrough = passthrough;
	}

	public Statement getStatement() {
		return statement;
	}

	public boolean isPassthrough() {
		return passthrough;
	}
}
