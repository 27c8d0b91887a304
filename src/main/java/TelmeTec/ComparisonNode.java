package TelmeTec;

import java.util.ArrayList;
import java.util.List;

/** A comparison of a plan's WHERE or HAVING; its children are the compared sides. */
public class ComparisonNode implements ExpressionNode
{
	private final Comparison condition;
	private final List<ExpressionNode> children = new ArrayList<ExpressionNode>();
	private final boolean having;

	/** The sides are the comparison's, or plan leaves standing for them (such as ColumnConditions). */
	public ComparisonNode(Comparison condition, ExpressionNode left, ExpressionNode right, boolean having)
	{
		this.condition = condition;
		children.add(left);
		children.add(right);
		this.having = having;
	}

	public Comparison getCondition()
	{
		return condition;
	}

	public ComparisonOperator getOperator()
	{
		return condition.getOperator();
	}

	@Override
	public List<ExpressionNode> getChildren()
	{
		return children;
	}

	@Override
	public boolean isConstant()
	{
		return condition.isConstant();
	}

	@Override
	public boolean isFilter()
	{
		return !having;
	}

	@Override
	public boolean isHaving()
	{
		return having;
	}
}
