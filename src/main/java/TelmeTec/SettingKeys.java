package TelmeTec;

/**
 * Names of the product settings read through Config.
 */
public class SettingKeys {
	public static final String CatalogProperty = "CatalogProperty";
	public static final String SchemaProperty = "SchemaProperty";
	public static final String SupportsMultipleCatalogs = "SupportsMultipleCatalogs";
	public static final String SupportsMultipleSchemas = "SupportsMultipleSchemas";
	public static final String AllowListExtraColumns = "AllowListExtraColumns";
	public static final String AllowMultipleSchemas = "AllowMultipleSchemas";
	public static final String ParseSql = "ParseSql";
	public static final String QueryEvaluation = "QueryEvaluation";
	public static final String IdentifierOpenQuote = "IdentifierOpenQuote";
	public static final String IdentifierCloseQuote = "IdentifierCloseQuote";
	public static final String SortTables = "SortTables";
	public static final String SortProcedures = "SortProcedures";
	public static final String CacheKeyProperties = "CacheKeyProperties";
	public static final String Dialect = "Dialect";
	public static final String SupportSQLSelectInto = "SupportSQLSelectInto";
	public static final String UseInternalName = "UseInternalName";
	public static final String ReportsGMTTime = "ReportsGMTTime";
	public static final String EnforcePrimaryKeys = "EnforcePrimaryKeys";
	public static final String ADOOpsFullColumnNameForJoins = "ADOOpsFullColumnNameForJoins";
	public static final String ADOOpsTableAliasAsPrefix = "ADOOpsTableAliasAsPrefix";
	public static final String ReplicationTimeCheckColumn = "ReplicationTimeCheckColumn";
	public static final String ReplicationTimeCheckTables = "ReplicationTimeCheckTables";
	public static final String ReplicationSupportDeleted = "ReplicationSupportDeleted";
	public static final String ReplicationSkipGetDeleted = "ReplicationSkipGetDeleted";
	public static final String ReplicationMinFunction = "ReplicationMinFunction";
	public static final String SchemaMode = "SchemaMode";
}
