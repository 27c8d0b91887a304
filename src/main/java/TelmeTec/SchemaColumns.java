/*
 * Collects the key names of schema rows as string constants and builds the result-column arrays
 * used for metadata queries. The private columns helper turns compact "Label=KEY" specs into
 * ResultColumn objects, all with one fixed set of numeric attributes. The static arrays are built
 * once at class load and shared by every caller, while the public methods build a new array on
 * each call. tableColumns maps an INFORMATION_SCHEMA table name to its column list.
 */
package TelmeTec;

//
// Various schema identifiers, stored as statics.
//
public class SchemaColumns {
    /**
     * Some values differ in case from their constant names: IsDbGeneratedKey holds "IsDBGenerated"
     * and InternalColumnNameKey is all lower case. Three values begin with "@".
     */
    public final static String
            IdKey = "Id",
            ColumnNameKey = "ColumnName",
            ColumnOrdinalKey = "ColumnOrdinal",
            OrdinalKey = "Ordinal",
            CatalogNameKey = "CatalogName",
            SchemaNameKey = "SchemaName",
            TableNameKey = "TableName",
            BaseServerNameKey = "BaseServerName",
            BaseSchemaNameKey = "BaseSchemaName",
            BaseCatalogNameKey = "BaseCatalogName",
            BaseTableNameKey = "BaseTableName",
            BaseColumnNameKey = "BaseColumnName",
            ProcedureNameKey = "ProcedureName",
            ProcedureTypeKey = "ProcedureType",
            ParameterNameKey = "ParameterName",
            DirectionKey = "Direction",
            IsDbGeneratedKey = "IsDBGenerated",
            ColumnSizeKey = "ColumnSize",
            IsLongKey = "IsLong",
            IsKeyKey = "IsKey",
            IsRowVersionKey = "IsRowVersion",
            TableTypeKey = "TableType",
            IsNullableKey = "IsNullable",
            IsExpressionKey = "IsExpression",
            IsHiddenKey = "IsHidden",
            IsReadOnlyKey = "IsReadOnly",
            DescriptionKey = "Description",
            IsAutoIncrementKey = "IsAutoIncrement",
            IsUniqueKey = "IsUnique",
            NonVersionedProviderTypeKey = "NonVersionedProviderType",
            AllowDbNullKey = "AllowDBNull",
            ProviderTypeKey = "ProviderType",
            NumericScaleKey = "NumericScale",
            NumericPrecisionKey = "NumericPrecision",
            ReferencesKey = "References",
            NormalizedKey = "Normalized",
            SystemDataTypeKey = "SystemDataType",
            IsOwnedByDbKey = "IsOwnedByDB",
            IsNonQueryKey = "@isnonquery",
            IsErrorKey = "@iserror",
            IsSchemaKey = "@isschema",
            AffectedRowsKey = "AffectedRows",
            LastInsertIdKey = "LastInsertId",
            ErrorCodeKey = "ErrorCode",
            ErrorMessageKey = "ErrorMessage",
            PropertiesKey = "Properties",
            InternalColumnNameKey = "internalcolumnname",
            InternalTableNameKey = "InternalTableName",
            DataSourceDataTypeKey = "DataSourceDataType",
            IsPseudoColumnKey = "IsPseudoColumn",
            IsUnsignedKey = "IsUnsigned",
            ExcludeEmbeddedSchemasKey = "ExcludeEmbeddedSchemas";

    // The result columns of the MySQL front end (MetadataProvider). Each is "Label" or
    // "Label=ROW_KEY", where ROW_KEY is the name of the value in the built rows.

    private static ResultColumn[] columns(String table, String... specs) {
        ResultColumn[] result = new ResultColumn[specs.length];
        for (int i = 0; i < specs.length; i++) {
            // Splits at the first '=', so a label cannot contain '=' but a key can. "Default
            // collation=DEFAULT_COLLATION" gives label "Default collation" and key
            // "DEFAULT_COLLATION", while "Engine" is both label and key.
            int eq = specs[i].indexOf('=');
            String label = eq < 0 ? specs[i] : specs[i].substring(0, eq);
            String key = eq < 0 ? specs[i] : specs[i].substring(eq + 1);
            // The table name fills both table arguments, and the label is passed again after the
            // key. The five trailing numbers are the same for every column built here.
            result[i] = new ResultColumn(label, table, table, key, label, 33, 192, 253, 0, 0);
        }
        return result;
    }

    /**
     * A shared zero-length array for results with no columns.
     */
    public final static ResultColumn[] EMPTY = new ResultColumn[0];
    /**
     * Builds one column labelled "DATABASE()" whose value is read from the row key "database()".
     */
    public final static ResultColumn[] FUNCTION_COLUMNS = columns("", "DATABASE()=database()");
    public final static ResultColumn[] CHARSET_COLUMNS = columns("CHARACTER_SETS", "Charset=CHARSET", "Description=DESCRIPTION",
        "Default collation=DEFAULT_COLLATION", "Maxlen=MAXLEN");
    public final static ResultColumn[] COLLATION_COLUMNS = columns("COLLATIONS", "Collation=COLLATION", "Charset=CHARSET", "Id=ID",
        "Default=DEFAULT", "Compiled=COMPILED", "Sortlen=SORTLEN");
    public final static ResultColumn[] GENERIC_COLUMNS = columns("STATISTICS", "Table=TABLE", "Non_unique=NON_UNIQUE",
        "Key_name=KEY_NAME", "Seq_in_index=SEQ_IN_INDEX", "Column_name=COLUMN_NAME", "Collation=COLLATION",
        "Cardinality=CARDINALITY", "Sub_part=SUB_PART", "Packed=PACKED", "Null=NULL", "Index_type=INDEX_TYPE",
        "Comment=COMMENT", "Index_comment=INDEX_COMMENT");
    /**
     * Specs without '=' make each name its own label and key.
     */
    public final static ResultColumn[] SUPER_TABLE_COLUMNS = columns("", "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "SUPERTABLE_NAME");
    public final static ResultColumn[] SUPER_TYPE_COLUMNS = columns("", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SUPERTYPE_CAT",
        "SUPERTYPE_SCHEM", "SUPERTYPE_NAME");
    public final static ResultColumn[] CREATE_TABLE_COLUMNS = columns("", "Table=TABLE", "Create Table=CREATE_TABLE");
    public final static ResultColumn[] TABLE_STATUS_COLUMNS = columns("TABLES", "Name=NAME", "Engine=ENGINE", "Comment=COMMENT");
    public final static ResultColumn[] VARIABLE_COLUMNS = columns("VARIABLES", "Variable_name=VARIABLE_NAME", "Value=VALUE");
    public final static ResultColumn[] ENGINE_COLUMNS = columns("ENGINES", "Engine", "Support", "Comment", "Transactions", "XA", "Savepoints");
    public final static ResultColumn[] PLUGIN_COLUMNS = columns("PLUGINS", "Name", "Status", "Type", "Library", "License");

    public static ResultColumn[] singleVariableColumns(String name) {
        // "autocommit,sql_mode" gives labels "@@autocommit" and "@@sql_mode" reading keys
        // "autocommit" and "sql_mode". The split does not trim, so a space after a comma stays in
        // both label and key.
        return columns("", java.util.Arrays.stream(name.split(",")).map(n -> "@@" + n + "=" + n).toArray(String[]::new));
    }

    public static ResultColumn[] functionColumns(String function) {
        // Each comma-separated piece becomes its own label and key, with an empty table name.
        return columns("", function.split(","));
    }

    /** SHOW COLUMNS; FULL adds collation, privileges and comment. */
    public static ResultColumn[] tableListColumns(boolean full) {
        // Gives nine columns in the full form and six otherwise, in the order listed.
        return full
            ? columns("COLUMNS", "Field=FIELD", "Type=TYPE", "Collation=COLLATION", "Null=NULL", "Key=KEY", "Default=DEFAULT",
                "Extra=EXTRA", "Privileges=PRIVILEGES", "Comment=COMMENT")
            : columns("COLUMNS", "Field=FIELD", "Type=TYPE", "Null=NULL", "Key=KEY", "Default=DEFAULT", "Extra=EXTRA");
    }

    /** SHOW TABLES: the name column under the given label; FULL adds the table type. */
    public static ResultColumn[] tableListColumnsNamed(boolean full, String key, String label, String originalName) {
        // Unlike the helper, this takes label, row key and original name separately, so the
        // heading shown can differ from the key the rows use.
        ResultColumn name = new ResultColumn(label, "TABLES", "TABLES", key, originalName, 33, 192, 253, 0, 0);
        // The table-type column is the only element of a one-spec helper call.
        return full ? new ResultColumn[] {name, columns("TABLES", "Table_type=TABLE_TYPE")[0]} : new ResultColumn[] {name};
    }

    public static ResultColumn[] databaseColumns(String label, String key, String originalName) {
        // A one-column array for the schemata listing, with label, key and original name given
        // separately.
        return new ResultColumn[] {new ResultColumn(label, "SCHEMATA", "SCHEMATA", key, originalName, 33, 192, 253, 0, 0)};
    }

    /** The columns of an INFORMATION_SCHEMA table, or null for a table it does not have. */
    public static ResultColumn[] tableColumns(String table) {
        // Matching ignores case by upper-casing the name, and null is mapped to "", so it falls to
        // the default. For example "tables" returns the 21 TABLES columns.
        switch (table == null ? "" : table.toUpperCase()) {
            case "TABLES":
                return columns("TABLES", "TABLE_CATALOG", "TABLE_SCHEMA", "TABLE_NAME", "TABLE_TYPE", "ENGINE", "VERSION",
                    "ROW_FORMAT", "TABLE_ROWS", "AVG_ROW_LENGTH", "DATA_LENGTH", "MAX_DATA_LENGTH", "INDEX_LENGTH", "DATA_FREE",
                    "AUTO_INCREMENT", "CREATE_TIME", "UPDATE_TIME", "CHECK_TIME", "TABLE_COLLATION", "CHECKSUM", "CREATE_OPTIONS",
                    "TABLE_COMMENT");
            case "VIEWS":
                return columns("VIEWS", "TABLE_CATALOG", "TABLE_SCHEMA", "TABLE_NAME", "VIEW_DEFINITION", "CHECK_OPTION",
                    "IS_UPDATABLE", "DEFINER", "SECURITY_TYPE", "CHARACTER_SET_CLIENT", "COLLATION_CONNECTION");
            case "COLUMNS":
                return columns("COLUMNS", "TABLE_CATALOG", "TABLE_SCHEMA", "TABLE_NAME", "COLUMN_NAME", "ORDINAL_POSITION",
                    "COLUMN_DEFAULT", "IS_NULLABLE", "DATA_TYPE", "CHARACTER_MAXIMUM_LENGTH", "CHARACTER_OCTET_LENGTH",
                    "NUMERIC_PRECISION", "NUMERIC_SCALE", "CHARACTER_SET_NAME", "COLLATION_NAME", "COLUMN_TYPE", "COLUMN_KEY",
                    "EXTRA", "PRIVILEGES", "COLUMN_COMMENT");
            case "STATISTICS":
                // Carries both the TABLE_CAT/TABLE_SCHEM and the TABLE_CATALOG/TABLE_SCHEMA names
                // as separate columns.
                return columns("STATISTICS", "TABLE_CATALOG", "TABLE_CAT", "TABLE_SCHEMA", "TABLE_SCHEM", "TABLE_NAME",
                    "NON_UNIQUE", "INDEX_NAME", "PK_NAME", "SEQ_IN_INDEX", "ORDINAL_POSITION", "KEY_SEQ", "COLUMN_NAME",
                    "COLLATION", "CARDINALITY", "INDEX_TYPE", "COMMENT");
            case "SCHEMATA":
                return columns("SCHEMATA", "CATALOG_NAME", "SCHEMA_NAME", "DEFAULT_CHARACTER_SET_NAME",
                    "DEFAULT_COLLATION_NAME", "SQL_PATH");
            default:
                return null;
        }
    }
}
