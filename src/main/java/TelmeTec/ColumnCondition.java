package TelmeTec;

/**
 * The column side of a plan comparison, with the value it is compared to; selectable when the
 * table's own query can return the column.
 */
public class ColumnCondition extends ColumnReference implements Comparable<ColumnCondition>
{
	private final Item right;
	private final boolean selectable;

	public ColumnCondition(TableSource table, String name, Item right, boolean selectable)
	{
		super(table, name);
		this.right = right;
		this.selectable = selectable;
	}

	public Item getRight()
	{
		return right;
	}

	/** True when the compared value is a parameter marker. */
	public boolean isParameter()
	{
		return right instanceof Field && ((Field) right).isParameter();
	}

	public boolean isSelectable()
	{
		return selectable;
	}

	/** By column name, ignoring case. */
	@Override
	public int compareTo(ColumnCondition o)
	{
		return getName().compareToIgnoreCase(o.getName());
	}
}
