package TelmeTec;

import java.util.Collections;
import java.util.List;

/** NOT of a plan node. */
public class UnaryNode implements ExpressionNode
{
	private final NotCondition condition;
	private final ExpressionNode child;

	public UnaryNode(NotCondition condition, ExpressionNode child)
	{
		this.condition = condition;
		this.child = child;
	}

	public NotCondition getCondition()
	{
		return condition;
	}

	@Override
	public List<ExpressionNode> getChildren()
	{
		return Collections.singletonList(child);
	}

	@Override
	public boolean isConstant()
	{
		return child.isConstant();
	}

	@Override
	public boolean isFilter()
	{
		return child.isFilter();
	}

	@Override
	public boolean isHaving()
	{
		return child.isHaving();
	}
}
