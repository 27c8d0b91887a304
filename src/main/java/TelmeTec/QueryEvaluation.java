package TelmeTec;

/**
 * Decides how a statement is evaluated for a connection.
 */
public interface QueryEvaluation {

	void setConnection(AbstractConnection connection);

	StatementPlan getStatementPlan(Statement stmt);

	PropertyHolder getMetaData();
}
