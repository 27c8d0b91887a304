package TelmeTec;

/** Direction of a plan's ORDER BY column. */
public enum SortDirection
{
	Asc, Desc
}
