/*
 * Holds the metadata of one column: identity, type, size, nullability, key and display flags, plus
 * a table of extra string properties. Constructors build a descriptor either from raw catalog
 * values or as a copy of another descriptor with a new position, label, table or property set.
 * Each copy goes through copyFrom, so every copy gets its own properties table. Accessors expose
 * the same fields under several names, and label and qualifiedName build display and dotted names
 * from name, alias and tableName.
 */
package TelmeTec;

import java.util.Hashtable;

class ColumnDescriptor {

    /**
     * Stays -1 until a constructor assigns a position.
     */
    int ordinal = -1;
    String name = null;
    String alias = null;
    boolean nullable = false;
    String typeName = null;
    String comment = null;
    boolean primaryKey = false;
    boolean readOnly = false;
    String catalog = null;
    String schema = null;
    String tableName = null;
    String source = null;
    String remarks2 = null;
    String defaultValue = null;
    String extra = null;
    String reference = null;
    /**
     * Defaults to VARCHAR with size 0 when only a name and alias are given.
     */
    int dataType = java.sql.Types.VARCHAR;
    int size = 0;
    int decimalDigits = 0;
    int radix = 10;
    int order = 0;
    int width = 0;
    boolean hidden = false;
    boolean partial = false;
    /**
     * Free-form extra attributes keyed by name; getProperty and isAutoIncrement read from here,
     * and every copy constructor gives the new descriptor its own table.
     */
    Hashtable<String, String> properties = new Hashtable<String, String>();

    ColumnDescriptor() {
    }

    ColumnDescriptor(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    ColumnDescriptor(String name, String alias, int dataType, int size) {
        this(name, alias);
        this.dataType = dataType;
        this.size = size;
    }

    /** Copies c under a new position. */
    ColumnDescriptor(int ordinal, ColumnDescriptor c) {
        // copyFrom runs first so that the position set next overrides the copied one.
        copyFrom(c);
        this.ordinal = ordinal;
    }

    /** Copies c with other properties; null keeps c's properties. */
    ColumnDescriptor(ColumnDescriptor c, Hashtable props) {
        copyFrom(c);
        // A null props keeps the table made by copyFrom; otherwise the new table replaces it, so
        // none of c's own properties remain.
        if (props != null) {
            properties = new Hashtable<String, String>(props);
        }
    }

    /** Copies c as a result column: position, label, source alias and table name. */
    ColumnDescriptor(int ordinal, String alias, String source, String tableName, ColumnDescriptor c) {
        copyFrom(c);
        this.ordinal = ordinal;
        this.alias = alias;
        this.source = source;
        this.tableName = tableName;
    }

    /** Copies c as the column of a statement, bound to a table alias. */
    ColumnDescriptor(int ordinal, String tableName, String source, String name, String alias, ColumnDescriptor c) {
        // Only position, table, source, name and alias change; type, size, flags and properties
        // all come from c.
        copyFrom(c);
        this.ordinal = ordinal;
        this.tableName = tableName;
        this.source = source;
        this.name = name;
        this.alias = alias;
    }

    public ColumnDescriptor(String catalog, String schema, String typeName, String remarks, String tableName, String name,
            int dataType, int size, int decimalDigits, int radix, int nullable, String remarks2, String defaultValue,
            boolean hidden, int ordinal, boolean readOnly, boolean key, int order, String extra, String reference, int width) {
        this.catalog = catalog;
        this.schema = schema;
        this.typeName = typeName;
        this.comment = remarks;
        this.tableName = tableName;
        this.name = name;
        this.dataType = dataType;
        this.size = size;
        this.decimalDigits = decimalDigits;
        this.radix = radix;
        // Only columnNoNulls counts as not nullable, so columnNullableUnknown becomes true;
        // getNullable later returns either columnNullable or columnNoNulls, never the unknown
        // value.
        this.nullable = nullable != java.sql.DatabaseMetaData.columnNoNulls;
        this.remarks2 = remarks2;
        this.defaultValue = defaultValue;
        this.hidden = hidden;
        this.ordinal = ordinal;
        this.readOnly = readOnly;
        this.primaryKey = key;
        this.order = order;
        this.extra = extra;
        this.reference = reference;
        this.width = width;
    }

    private void copyFrom(ColumnDescriptor c) {
        ordinal = c.ordinal; name = c.name; alias = c.alias; nullable = c.nullable; typeName = c.typeName;
        comment = c.comment; primaryKey = c.primaryKey; readOnly = c.readOnly; catalog = c.catalog; schema = c.schema;
        tableName = c.tableName; source = c.source; remarks2 = c.remarks2; defaultValue = c.defaultValue;
        extra = c.extra; reference = c.reference; dataType = c.dataType; size = c.size; decimalDigits = c.decimalDigits;
        radix = c.radix; order = c.order; width = c.width; hidden = c.hidden; partial = c.partial;
        // The properties table is copied rather than shared, so later puts on either descriptor do
        // not show in the other.
        properties = new Hashtable<String, String>(c.properties);
    }

    public String getCatalog() { return catalog; }
    public String getSchema() { return schema; }
    public String getTypeName() { return typeName; }
    public String getRemarks() { return comment; }
    public String getRemarks2() { return remarks2; }
    public String getTableName() { return tableName; }
    public String getColumnName() { return name; }
    public String getName() { return name; }
    public String getAlias() { return alias; }
    public int getDataType() { return dataType; }
    public int getSqlType() { return dataType; }
    public int getSize() { return size; }
    public int getColumnSize() { return size; }
    public int getDecimalDigits() { return decimalDigits; }
    public int getRadix() { return radix; }
    public int getNullable() { return nullable ? java.sql.DatabaseMetaData.columnNullable : java.sql.DatabaseMetaData.columnNoNulls; }
    public boolean isNullable() { return nullable; }
    public String getDefault() { return defaultValue; }
    public boolean isHidden() { return hidden; }
    public int getOrdinal() { return ordinal; }
    public boolean isReadOnly() { return readOnly; }
    public boolean isKey() { return primaryKey; }
    public boolean isPartial() { return partial; }
    public int getOrder() { return order; }
    public String getExtra() { return extra; }
    public String getReference() { return reference; }
    public int getWidth() { return width; }
    public Hashtable<String, String> properties() { return properties; }

    /** Reads an extra property of the column, such as "InternalTableName" or "other:entityname". */
    public String getProperty(String key) { return key == null ? null : properties.get(key); }
    public String getInfo(String key) { return getProperty(key); }
    public String getSetting(String key) { return getProperty(key); }
    public String getAnnotation(String key) { return getProperty(key); }

    public String getLabel() { return label(); }
    public String getTable() { return tableName; }
    public int getType() { return dataType; }
    public int getLength() { return size; }
    public int getPrecision() { return size; }
    public int getDecimals() { return decimalDigits; }
    public int getScale() { return decimalDigits; }
    public boolean isPrimaryKey() { return primaryKey; }
    /**
     * Reads the IsAutoIncrement property through StringUtil.parseBoolean, with false as the result
     * when the property is absent.
     */
    public boolean isAutoIncrement() { return StringUtil.parseBoolean(getProperty("IsAutoIncrement"), false); }

    int index() { return ordinal; }
    String name() { return name; }
    /**
     * Falls back to the column name when no alias is set: name "id" with alias null gives "id",
     * while alias "Key" gives "Key".
     */
    String label() { return alias == null ? name : alias; }
    String source() { return source; }
    String tableName() { return tableName; }
    /**
     * Yields "orders.id" for table "orders" and name "id", or just "id" when tableName is null.
     */
    String qualifiedName() { return tableName == null ? name : tableName + "." + name; }
}
