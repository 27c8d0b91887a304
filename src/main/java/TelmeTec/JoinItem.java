package TelmeTec;

/** A comparison of an ON clause. */
public class JoinItem extends Comparison
{
	public JoinItem(Item left, ComparisonOperator operator, Item right)
	{
		super(left, operator, right);
	}
}
