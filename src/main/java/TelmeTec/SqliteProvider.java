/*
 * A Query for the SQLite dialect that quotes identifiers with its own copy of
 * IdentifierQuote.QUOTE_CHARS.
 */
package TelmeTec;

class SqliteProvider extends Query {
	public SqliteProvider() {
		super(null);
		dialect.setIdentifierQuote(IdentifierQuote.QUOTE_CHARS.clone());
	}

	@Override
	public String getName() {
		return "Sqlite";
	}

	@Override
	public Query clone() {
		return new SqliteProvider();
	}
}
