package TelmeTec;

import java.util.Hashtable;

/**
 * One parameter of a stored procedure. Two constructor orders exist: the metadata order of the
 * connection (catalog first) and the row order of ProcedureColumnTable (ordinal first).
 */
public class ParamInfo {

	private int ordinal;
	private String id;
	private String catalog;
	private String schema;
	private String procedure;
	private String name;
	private int paramType;
	private int dataType;
	private int columnSize;
	private int precision;
	private int radix;
	private int scale;
	private boolean nullable;
	private String dataTypeName;
	private String description;
	private String defaultValue;
	private Hashtable extraInfo;

	public ParamInfo(String catalog, String schema, String procedure, String name, int dataType, String dataTypeName, int columnSize, int scale, int radix, int nullable, String description, String defaultValue, int ordinal, int paramType, String id) {
		this.catalog = catalog;
		this.schema = schema;
		this.procedure = procedure;
		this.name = name;
		this.dataType = dataType;
		this.dataTypeName = dataTypeName;
		this.columnSize = columnSize;
		this.precision = columnSize;
		this.scale = scale;
		this.radix = radix;
		this.nullable = nullable != 0;
		this.description = description;
		this.defaultValue = defaultValue;
		this.ordinal = ordinal;
		this.paramType = paramType;
		this.id = id;
	}

	public ParamInfo(int ordinal, String id, String catalog, String schema, String procedure, String name, int paramType, int dataType, int columnSize, int precision, int scale, boolean nullable, String dataTypeName, String description, Hashtable extraInfo) {
		this(catalog, schema, procedure, name, dataType, dataTypeName, columnSize, scale, 10, nullable ? 1 : 0, description, null, ordinal, paramType, id);
		this.precision = precision;
		this.extraInfo = extraInfo;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public String getId() {
		return id;
	}

	public String getSourceName() {
		return id;
	}

	public String getCatalog() {
		return catalog;
	}

	public String getCatalogName() {
		return catalog;
	}

	public String getSchema() {
		return schema;
	}

	public String getSchemaName() {
		return schema;
	}

	/** The procedure name. */
	public String getName() {
		return procedure;
	}

	public String getProcedureName() {
		return procedure;
	}

	/** The parameter name. */
	public String getType() {
		return name;
	}

	public String getParameterName() {
		return name;
	}

	/** The direction of the parameter. */
	public int getParamType() {
		return paramType;
	}

	public int getKind() {
		return paramType;
	}

	public int getDataType() {
		return dataType;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public String getTypeName() {
		return dataTypeName;
	}

	public int getColumnSize() {
		return columnSize;
	}

	public int getLength() {
		return columnSize;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	public int getRadix() {
		return radix;
	}

	public boolean isNullable() {
		return nullable;
	}

	public int getNullable() {
		return nullable ? 1 : 0;
	}

	public String getDescription() {
		return description;
	}

	public String getRemarks() {
		return description;
	}

	public String getDefault() {
		return defaultValue;
	}

	public Hashtable getExtraInfo() {
		return extraInfo;
	}
}
