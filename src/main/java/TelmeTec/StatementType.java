package TelmeTec;

/** The kind of a parsed statement. */
public enum StatementType
{
	SELECT, INSERT, UPDATE, DELETE, CALL, CREATE, SHOW, SET, CACHE, OTHER
}
