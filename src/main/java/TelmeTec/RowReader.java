package TelmeTec;

/** Reads the values of one stored metadata row by column name; null when the row has none. */
public interface RowReader
{
	String get(String column) throws Exception;
}
