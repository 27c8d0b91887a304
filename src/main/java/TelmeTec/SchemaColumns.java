package TelmeTec;

//
// Various schema identifiers, stored as statics.
//
public class SchemaColumns {
    /**
     * These strings are used as keys for item properties, so changing a value changes the key that
     * writers and readers use; the last three groups hold result-status and internal keys.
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
}
