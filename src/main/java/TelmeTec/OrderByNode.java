package TelmeTec;

import java.util.ArrayList;
import java.util.List;

/** The ORDER BY of a plan; its children are the sorted items. */
public class OrderByNode implements ExpressionNode
{
	private final TableRefs<OrderColumn> columns;

	public OrderByNode(TableRefs<OrderColumn> columns)
	{
		this.columns = columns;
	}

	public TableRefs<OrderColumn> getOrderColumns()
	{
		return columns;
	}

	@Override
	public List<ExpressionNode> getChildren()
	{
		List<ExpressionNode> l = new ArrayList<ExpressionNode>();
		for (OrderColumn c : columns)
			l.add(c.getColumn());
		return l;
	}

	@Override
	public boolean isConstant()
	{
		return false;
	}

	@Override
	public boolean isOrderBy()
	{
		return true;
	}
}
