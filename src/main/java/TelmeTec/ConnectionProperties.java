package TelmeTec;

/**
 * A row under the name the data-source contexts and the server's row factory give it; the row is
 * an AuthContext, and the ResultsRow a row listener reads.
 */
public class ConnectionProperties extends AuthContext implements ResultsRow {
}
