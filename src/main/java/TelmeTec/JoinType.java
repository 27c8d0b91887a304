package TelmeTec;

/** Kinds of join between two table sources; COMMA is the old "FROM a, b" form. */
public enum JoinType
{
	CROSS("CROSS JOIN"), NATURAL("NATURAL JOIN"), COMMA(","), INNER("INNER JOIN"), LEFT("LEFT OUTER JOIN"), RIGHT("RIGHT OUTER JOIN"), FULL("FULL OUTER JOIN");

	private final String sql;

	JoinType(String sql)
	{
		this.sql = sql;
	}

	public String getSql()
	{
		return sql;
	}
}
