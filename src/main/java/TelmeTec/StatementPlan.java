package TelmeTec;

/**
 * The statement a query evaluation hands on to be run.
 */
public class StatementPlan {

	private final Statement statement;

	public StatementPlan(Statement statement) {
		this.statement = statement;
	}

	public Statement getStatement() {
		return statement;
	}
}
