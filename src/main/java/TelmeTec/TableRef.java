package TelmeTec;

/** The join that follows a table source: its kind, the joined table, ON condition or USING names. */
public class TableRef implements Cloneable
{
	private final JoinType joinType;
	private final TableSource table;
	private final Condition condition;
	private final TableRefs<String> using;
	private final String hint;

	public TableRef(JoinType joinType, TableSource table, Condition condition)
	{
		this(joinType, table, condition, null, null);
	}

	public TableRef(JoinType joinType, TableSource table, Condition condition, TableRefs<String> using, String hint)
	{
		this.joinType = joinType;
		this.table = table;
		this.condition = condition;
		this.using = using;
		this.hint = hint;
	}

	public JoinType getJoinType()
	{
		return joinType;
	}

	public TableSource getTable()
	{
		return table;
	}

	public TableSource getSource()
	{
		return table;
	}

	public Condition getCondition()
	{
		return condition;
	}

	public TableRefs<String> getUsing()
	{
		return using;
	}

	public String getHint()
	{
		return hint;
	}
}
