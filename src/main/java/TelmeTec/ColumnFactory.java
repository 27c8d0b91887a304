package TelmeTec;

import java.sql.Types;

/**
 * Builds column metadata from the values a schema script or a function describes, and maps the
 * script's data type names to SQL types and back.
 */
class ColumnFactory {

	private static final String[] NAMES = {"string", "int", "long", "bool", "datetime", "date", "time", "decimal", "double", "float", "binary", "uuid"};

	private static final int[] TYPES = {Types.VARCHAR, Types.INTEGER, Types.BIGINT, Types.BIT, Types.TIMESTAMP, Types.DATE, Types.TIME, Types.DECIMAL, Types.DOUBLE, Types.REAL, Types.VARBINARY, Types.CHAR};

	/**
	 * Unknown names give VARCHAR. "integer", "boolean", "bigint" and the like are read as their
	 * short forms.
	 */
	static int getSqlType(String typeName) {
		String t = typeName == null ? "string" : typeName.trim().toLowerCase();
		if (t.equals("integer") || t.equals("smallint") || t.equals("tinyint")) t = "int";
		else if (t.equals("bigint")) t = "long";
		else if (t.equals("boolean") || t.equals("bit")) t = "bool";
		else if (t.equals("timestamp")) t = "datetime";
		else if (t.equals("numeric")) t = "decimal";
		else if (t.equals("real")) t = "float";
		else if (t.equals("varchar") || t.equals("text")) t = "string";
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(t)) {
				return TYPES[i];
			}
		}
		return Types.VARCHAR;
	}

	static String getTypeName(int sqlType) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i] == sqlType) {
				return NAMES[i];
			}
		}
		return "string";
	}

	/**
	 * A column the engine adds for a constant, operation or function of the select list; a size
	 * below 0 means the connection's default is not known here, so 0 is kept.
	 */
	static ColumnDescriptor createGenerated(String catalog, String schema, String tableName, String name, int size,
			String typeName, boolean partial, boolean nullable, String description) {
		return create(catalog, schema, tableName, name, String.valueOf(Math.max(size, 0)), -1, typeName, partial, nullable,
				null, description, null, null, false, null, true);
	}

	/**
	 * A blank or non-numeric size gives 0, and so does a blank scale.
	 */
	static ColumnInfo create(String catalog, String schema, String tableName, String name, String size, int ordinal,
			String typeName, boolean partial, boolean nullable, String defaultValue, String description,
			String remarks, String scale, boolean key, String reference, boolean readOnly) {
		ColumnInfo c = new ColumnInfo();
		c.catalog = catalog;
		c.schema = schema;
		c.tableName = tableName;
		c.name = name;
		c.size = StringUtil.parseInt(size, 0);
		c.ordinal = ordinal;
		c.dataType = getSqlType(typeName);
		c.typeName = getTypeName(c.dataType);
		c.partial = partial;
		c.nullable = nullable;
		c.defaultValue = defaultValue;
		c.comment = description;
		c.remarks2 = remarks;
		c.decimalDigits = StringUtil.parseInt(scale, 0);
		c.primaryKey = key;
		c.reference = reference;
		c.readOnly = readOnly;
		ColumnResolver.register(c);
		return c;
	}
}
