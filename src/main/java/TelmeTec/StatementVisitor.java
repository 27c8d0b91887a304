package TelmeTec;

/** Sees a statement and then each of its columns (see TableDescriptor.execute). */
public interface StatementVisitor
{
	void setSchemaMgr(TableDescriptor statement) throws DriverException;

	void visitColumn(ColumnBase column) throws DriverException;

	void visitSource(SourceNode source) throws DriverException;

	default void visitField(TableSource source) throws DriverException
	{
	}
}
