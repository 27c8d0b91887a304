package TelmeTec;

/**
 * A result that knows the total row count of its source, beyond the rows it holds.
 */
public abstract class CountedRecordSet extends RecordSet {

	public abstract long getTotalCount();
}
