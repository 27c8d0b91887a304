package TelmeTec;

/**
 * Base of the select-list and expression columns: a name, an optional alias and table, and the
 * Cell the result binding attaches to it.
 */
public abstract class ColumnBase extends Item
{
	private String name;
	private String alias;
	private TableSource table;
	private int dataType = java.sql.Types.OTHER;
	private Cell cell;

	/** A column with its name and its alias (null for none). */
	public ColumnBase(String name, String alias)
	{
		this.name = name;
		this.alias = alias;
	}

	public String getName()
	{
		return name;
	}

	/** The column name the table knows it under. */
	public String getColumnName()
	{
		return name;
	}

	/** The name the column is known by in the result: its alias. */
	public String getQualifiedName()
	{
		return alias;
	}

	public String getAlias()
	{
		return alias;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	public boolean hasAlias()
	{
		return alias != null && alias.length() > 0;
	}

	public TableSource getTable()
	{
		return table;
	}

	public void setTable(TableSource table)
	{
		this.table = table;
	}

	public TableSource getTableSource()
	{
		return table;
	}

	/** The source a referencing column points to; null when there is none. */
	public TableSource getSourceRef()
	{
		return null;
	}

	/** The table qualifier as written: the table's alias, else its name. */
	public String getTableName()
	{
		if (table == null)
			return null;
		return table.getAlias() != null ? table.getAlias() : table.getName();
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	/** The wrapped item of a literal, expression or sub-query column; null for the others. */
	public Item getExpression()
	{
		return null;
	}

	public Item getInner()
	{
		return getExpression();
	}

	public Cell getCell()
	{
		return cell;
	}

	public void setCell(Cell cell)
	{
		this.cell = cell;
	}

	/** Every column is shown in the select list. */
	public boolean isSelected()
	{
		return true;
	}

	public boolean matchesName(String name)
	{
		return name != null && (name.equalsIgnoreCase(this.name) || name.equalsIgnoreCase(alias));
	}

	public boolean isSubtable()
	{
		return false;
	}

	public boolean isKeyed()
	{
		return false;
	}

	public void copyFrom(ColumnBase c)
	{
		this.alias = c.alias;
		this.table = c.table;
		this.dataType = c.dataType;
		this.cell = c.cell;
	}

	@Override
	public void accept(StatementVisitor visitor) throws Exception
	{
		visitor.visitColumn(this);
	}
}
