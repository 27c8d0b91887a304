package TelmeTec;

/** Direction of an ORDER BY item. */
public enum SortOrder
{
	Asc, Desc
}
