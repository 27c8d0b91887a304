package TelmeTec;

/** A comparison of a WHERE clause with its custom operator (modifier) and escape (qualifier). */
public class WhereClause extends Comparison
{
	public WhereClause(Item left, ComparisonOperator operator, String modifier, Item right, String qualifier)
	{
		super(left, operator, modifier, right, qualifier);
	}

	public String getModifier()
	{
		return getCustomOperator();
	}

	public String getQualifier()
	{
		return getEscape();
	}
}
