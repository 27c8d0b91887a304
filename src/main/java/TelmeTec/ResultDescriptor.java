package TelmeTec;

/**
 * Row and column access to a result.
 */
public interface ResultDescriptor {

    boolean isUpdated() throws Exception;

    /**
     * Advance with next before reading values by position.
     */
    boolean next() throws Exception;

    boolean isNull(int pos) throws Exception;

    void close() throws Exception;

    ColumnDescriptor[] getColumns() throws Exception;

    Object getObject(int pos) throws Exception;

    Object getObjectAt(int rowpos, int colpos) throws Exception;

    int getRowCount();

    int getColumnCount();

    void setRowListener(Binder listener);

    /** The rows a non-query changed; -1 when the result has no update count. */
    default int getUpdateCount() {
        return -1;
    }
}
