package TelmeTec;

/**
 * A result held in memory that keeps the statement it was built for, so the cache can create its
 * table from it.
 */
public abstract class MemoryRecordSet extends RecordSet {

	protected TableDescriptor descriptor;

	public TableDescriptor getDescriptor() {
		return descriptor;
	}
}
