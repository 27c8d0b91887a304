package TelmeTec;

/**
 * One row describing a table (ConnectionContext.describeTable): its name, description and the
 * other values of the row it was listed in.
 */
public class Row extends AuthContext {
}
