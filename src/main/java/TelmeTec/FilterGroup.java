package TelmeTec;

import java.util.ArrayList;

/** The other sides of the comparisons on one column. */
public class FilterGroup extends ArrayList<ExpressionNode>
{
	private static final long serialVersionUID = 1L;

	public FilterGroup(boolean andOnly)
	{
	}
}
