package TelmeTec;

/**
 * Words of the syntax error message a MySQL client expects.
 */
public class SyntaxKeywords {

	public static final String SYNTAX_TOKEN = "MySQL server version";
}
