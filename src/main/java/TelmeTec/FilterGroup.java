package TelmeTec;

import java.util.ArrayList;

/** The other sides of the comparisons on one column; and-only when all are equalities under AND. */
public class FilterGroup extends ArrayList<ExpressionNode>
{
	private static final long serialVersionUID = 1L;

	private final boolean andOnly;

	public FilterGroup(boolean andOnly)
	{
		this.andOnly = andOnly;
	}

	public boolean isAndOnly()
	{
		return andOnly;
	}
}
