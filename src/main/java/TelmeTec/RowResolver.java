/*
 * Declares a lookup from a connection, index and name to a StatementHandle.
 */
package TelmeTec;

public interface RowResolver {
    public StatementHandle resolve(AbstractConnection source, int index, String name) throws Exception;
}
