package TelmeTec;

import java.util.ArrayList;
import java.util.Collection;

/** The list type of the statement model (columns, tables, joins, sort items ...). */
public class TableRefs<T> extends ArrayList<T>
{
	private static final long serialVersionUID = 1L;

	public TableRefs()
	{
	}

	public TableRefs(Collection<? extends T> items)
	{
		super(items);
	}
}
