package TelmeTec;

/** Kind of a literal value. */
public enum Type
{
	UNKNOWN, NULL, STRING, NUMBER, BOOLEAN, DATETIME
}
