package TelmeTec;

/** A column of a table, optionally qualified by the table (alias) and given an alias. */
public class ColumnReference extends ColumnBase implements ExpressionNode
{
	public ColumnReference(String name)
	{
		this(null, name, null);
	}

	public ColumnReference(TableSource table, String name)
	{
		this(table, name, null);
	}

	public ColumnReference(TableSource table, String name, String alias)
	{
		super(name, null);
		setTable(table);
		setAlias(alias);
	}

	public ColumnReference(TableSource table, String name, String alias, int dataType)
	{
		this(table, name, alias);
		setDataType(dataType);
	}

	/** The table qualifier as written. */
	public String getTableAlias()
	{
		return getTableName();
	}

	@Override
	public boolean matchesName(String name)
	{
		return name != null && name.equalsIgnoreCase(getName());
	}

	@Override
	public Object clone()
	{
		ColumnReference c = (ColumnReference) super.clone();
		return c;
	}
}
