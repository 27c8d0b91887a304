package TelmeTec;

/** A select-list column that is one arithmetic or concatenation operation. */
public class OperationColumn extends ExprColumn
{
	public OperationColumn(String alias, ExprNode operation)
	{
		super(alias, operation);
	}

	public ExprNode getOperation()
	{
		return (ExprNode) getExpression();
	}
}
