package TelmeTec;

/**
 * Row and column access to a result.
 */
public interface ResultDescriptor {

    boolean hasNext() throws Exception;

    boolean isLast() throws Exception;

    boolean isNull(int pos) throws Exception;

    void reset() throws Exception;

    ColumnDescriptor[] getColumns() throws Exception;

    Object getValue(int pos) throws Exception;

    Object getValueAt(int rowpos, int colpos) throws Exception;

    int getRowCount();

    int getColumnCount();

    void setListener(Binder listener);
}
