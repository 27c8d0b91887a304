package TelmeTec;

/** A select-list column whose value is computed from its expression, not read from a table. */
public interface ComputedColumn
{
	Item getExpression();
}
