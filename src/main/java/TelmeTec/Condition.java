package TelmeTec;

/** Base of the conditions of WHERE, HAVING and ON. */
public abstract class Condition extends Item implements RootItem
{
	/** The select of the first sub-query in the condition, or null. */
	public ColumnSource getSubquery()
	{
		return null;
	}
}
