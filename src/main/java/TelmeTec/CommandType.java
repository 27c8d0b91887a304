package TelmeTec;

/** What a statement does to the data. */
public enum CommandType
{
	SELECT, INSERT, UPSERT, UPDATE, DELETE, GETDELETED, CALL, OTHER
}
