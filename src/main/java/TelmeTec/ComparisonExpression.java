package TelmeTec;

/** A comparison of two items, as the filter search reads it. */
public interface ComparisonExpression
{
	Item getLeft();

	Item getRight();
}
