package TelmeTec;

/**
 * The evaluation used when the product settings name none: statements are parsed by the engine
 * unless the connection asks for query passthrough.
 */
public class DefaultQueryEvaluation implements QueryEvaluation {

	private AbstractConnection connection;

	public void setConnection(AbstractConnection connection) {
		this.connection = connection;
	}

	@Override
	public StatementPlan getStatementPlan(Statement stmt) {
		return new StatementPlan(stmt, connection.usesPassthrough());
	}

	@Override
	public PropertyHolder getMetaData() {
		return connection;
	}
}
