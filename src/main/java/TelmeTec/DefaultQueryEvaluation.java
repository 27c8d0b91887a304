package TelmeTec;

/**
 * The evaluation used when the product settings name none: statements are parsed by the engine.
 */
public class DefaultQueryEvaluation implements QueryEvaluation {

	private AbstractConnection connection;

	public void setConnection(AbstractConnection connection) {
		this.connection = connection;
	}

	@Override
	public StatementPlan getStatementPlan(Statement stmt) {
		return new StatementPlan(stmt);
	}

	@Override
	public PropertyHolder getMetaData() {
		return connection;
	}
}
