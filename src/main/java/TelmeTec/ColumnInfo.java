package TelmeTec;

/**
 * Column metadata as the engine and the data sources hand it out; the same record as
 * ColumnDescriptor.
 */
public class ColumnInfo extends ColumnDescriptor {

	ColumnInfo() {
	}

	/** A copy of a column's metadata. */
	public ColumnInfo(ColumnDescriptor c) {
		super(c.getOrdinal(), c);
	}

	public ColumnInfo(String name, int dataType, int size) {
		super(name, null, dataType, size);
	}
}
