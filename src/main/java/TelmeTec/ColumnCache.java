package TelmeTec;

/**
 * Values and results a query has already computed, by lower-case column alias.
 */
public interface ColumnCache {

	Value2 getValueInfo(String alias);

	Result getResultInfo(String alias);
}
