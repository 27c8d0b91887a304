package TelmeTec;

/**
 * Kind of a table entry in the metadata cache.
 */
public enum TableType {
	ST_TABLE,
	ST_VIEW
}
