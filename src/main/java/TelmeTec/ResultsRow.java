package TelmeTec;

/**
 * The row an operation is writing, as its row listener reads it (MetadataWriter.currentRow).
 */
public interface ResultsRow {
	String getValue(String name);
}
