package TelmeTec;

import java.util.Arrays;
import java.util.List;

/** AND / OR of two plan nodes. */
public class LogicalNode implements ExpressionNode
{
	private final LogicalCondition condition;
	private final ExpressionNode left;
	private final ExpressionNode right;

	public LogicalNode(LogicalCondition condition, ExpressionNode left, ExpressionNode right)
	{
		this.condition = condition;
		this.left = left;
		this.right = right;
	}

	public LogicalCondition getCondition()
	{
		return condition;
	}

	public LogicalOperator getOperator()
	{
		return condition.getOperator();
	}

	public ExpressionNode getLeft()
	{
		return left;
	}

	public ExpressionNode getRight()
	{
		return right;
	}

	@Override
	public List<ExpressionNode> getChildren()
	{
		return Arrays.asList(left, right);
	}

	@Override
	public boolean isConstant()
	{
		return left.isConstant() && right.isConstant();
	}

	@Override
	public boolean isFilter()
	{
		return left.isFilter() || right.isFilter();
	}

	@Override
	public boolean isHaving()
	{
		return left.isHaving() || right.isHaving();
	}
}
