package TelmeTec;

/** What the item a tree visitor is rewriting sits in. */
public enum ParentKind
{
	NONE, FORMULA
}
