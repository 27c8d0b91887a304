package TelmeTec;

/**
 * The key and reference columns of a table.
 */
public class ReferenceList extends ColumnList2 {

	public ReferenceList(ColumnDescriptor[] columns) {
		super(columns);
	}
}
