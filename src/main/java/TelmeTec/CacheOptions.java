package TelmeTec;

/**
 * How rows are copied into a cache database, read from the cache connection properties and the
 * cacheoptions list.
 */
class CacheOptions
{

	private boolean storesUppercaseIdentifiers = false;
	private boolean storesLowercaseIdentifiers = false;
	private int cacheTransactionSize = 0;
	private int commandTimeout = 0;
	private boolean enforcePrimaryKeys = true;
	private boolean autoCommit = false;
	private boolean autoTruncateStrings = false;
	private boolean alterSchema = false;
	private boolean withTruncate = false;
	private boolean dropExisting = false;
	private int batchSize = -1;
	private int transactionSize = -1;
	private boolean replaceInvalidDatesWithNull = false;
	private boolean continueOnError = false;
	private boolean temporary = false;

	/** Options no property sets: their defaults. */
	private boolean appendMode = false;
	private boolean keepTypeInfo = false;
	private boolean bulkCopyEnabled = true;
	private boolean cacheQuery = true;
	private int cacheMode = -1;
	private int interval = 180;
	private String intervalUnit = "d";

	public void setStoresUppercaseIdentifiers(boolean value) { storesUppercaseIdentifiers = value; }
	public void setStoresLowercaseIdentifiers(boolean value) { storesLowercaseIdentifiers = value; }
	public void setCacheTransactionSize(int value) { cacheTransactionSize = value; }
	public void setCommandTimeout(int value) { commandTimeout = value; }
	public void setEnforcePrimaryKeys(boolean value) { enforcePrimaryKeys = value; }
	public boolean isEnforcePrimaryKeys() { return enforcePrimaryKeys; }
	public void setAutoCommit(boolean value) { autoCommit = value; }
	public boolean isAutoCommit() { return autoCommit; }
	public void setAutoTruncateStrings(boolean value) { autoTruncateStrings = value; }
	public void setAlterSchema(boolean value) { alterSchema = value; }
	public boolean isAlterSchema() { return alterSchema; }
	public void setWithTruncate(boolean value) { withTruncate = value; }
	public void setDropExisting(boolean value) { dropExisting = value; }
	public boolean isDropExisting() { return dropExisting; }
	public void setBatchSize(int value) { batchSize = value; }
	public int getBatchSize() { return batchSize; }
	public void setTransactionSize(int value) { transactionSize = value; }
	public void setReplaceInvalidDatesWithNull(boolean value) { replaceInvalidDatesWithNull = value; }
	public boolean isReplaceInvalidDatesWithNull() { return replaceInvalidDatesWithNull; }
	public void setContinueOnError(boolean value) { continueOnError = value; }
	public boolean isContinueOnError() { return continueOnError; }
	public void setTemporary(boolean value) { temporary = value; }
	public boolean isTemporary() { return temporary; }

	/** A TEMP cache is a temporary one. */
	public boolean isTempCache() { return temporary; }

	/** WithTruncate empties the cache table before it is filled again. */
	public boolean isOverwriteMode() { return withTruncate; }

	/** AutoTruncateStrings cuts strings to their column size. */
	public boolean isTruncating() { return autoTruncateStrings; }

	public int getQueryTimeout() { return commandTimeout; }

	/** Rows written between two commits; 0 or less commits once at the end. */
	public int getTransactionSize() { return transactionSize > 0 ? transactionSize : cacheTransactionSize; }

	public boolean isAppendMode() { return appendMode; }
	public boolean isKeepTypeInfo() { return keepTypeInfo; }
	public boolean isBulkCopyEnabled() { return bulkCopyEnabled; }
	public boolean isCacheQuery() { return cacheQuery; }
	public int getCacheMode() { return cacheMode; }
	public int getInterval() { return interval; }
	public String getIntervalUnit() { return intervalUnit; }

}
