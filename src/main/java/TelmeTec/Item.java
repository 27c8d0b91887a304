package TelmeTec;

/**
 * Base of every expression node of the statement model: columns, literals, parameters,
 * operations, conditions and sub-queries.
 */
public abstract class Item implements QueryNode, Cloneable
{
	/** True when the item's value does not depend on a row. */
	public boolean isConstant()
	{
		return false;
	}

	/** The value of a constant item; empty for the others. */
	public Result getValue()
	{
		return Result.empty();
	}

	public Result evaluate() throws Exception
	{
		return getValue();
	}

	/** The value as text, or def when it has none. */
	public String evaluate(String def) throws Exception
	{
		return evaluate().asString(def);
	}

	/** Lets the visitor see every column below this item. */
	public void accept(StatementVisitor visitor) throws Exception
	{
	}

	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		return Query.getDefault().formatItem(this);
	}
}
