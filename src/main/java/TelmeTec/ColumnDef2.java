package TelmeTec;

/**
 * A column of one table as a leaf of a planner column tree: a select-list column, or the column of
 * a condition or ordering that sits below that node (its parent). Binding gives it the table's
 * column descriptor and its place in the table's rows.
 */
public class ColumnDef2 extends ColumnCondition implements LeafNode
{
	private NodeVisitor parent;
	private final int order;
	private ColumnDescriptor descriptor;
	private int index = -1;

	public ColumnDef2(TableSource table, String name, String alias, Item right, NodeVisitor parent, int order)
	{
		super(table, name, right, true);
		setAlias(alias);
		this.parent = parent;
		this.order = order;
		descriptor = new ColumnDescriptor(order, table.getName(), table.getAlias(), name, alias, new ColumnDescriptor(name, alias));
	}

	public ColumnDescriptor descriptor()
	{
		return descriptor;
	}

	public String name()
	{
		return getName();
	}

	public TableSource getSource()
	{
		return getTable();
	}

	public ColumnDef2 copy(TableSource source, String alias)
	{
		return new ColumnDef2(source, getName(), alias, getRight(), parent, order);
	}

	public void bind(int index, ColumnDescriptor descriptor)
	{
		this.index = index;
		this.descriptor = descriptor;
	}

	public boolean isBound()
	{
		return index >= 0;
	}

	public boolean isKey()
	{
		return descriptor.isKey();
	}

	@Override
	public Item getExpression()
	{
		return new ColumnReference(getTable(), getName());
	}

	void setParent(NodeVisitor parent)
	{
		this.parent = parent;
	}

	@Override
	public NodeVisitor parent()
	{
		return parent;
	}

	@Override
	public int order()
	{
		return order;
	}

	@Override
	public boolean isConstant()
	{
		return false;
	}

	@Override
	public String label()
	{
		return getAlias() != null ? getAlias() : getName();
	}
}
