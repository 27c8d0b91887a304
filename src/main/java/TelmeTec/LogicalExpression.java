package TelmeTec;

/** AND / OR of two conditions, as the filter search reads it. */
public interface LogicalExpression
{
	Item getLeft();

	Item getRight();
}
