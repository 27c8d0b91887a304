/*
 * Maps procedure parameter metadata between ParamInfo objects and rows of a fifteen-column table.
 * The static descriptors fix each column's name and index. getColumns exposes them in that order,
 * and toRow flattens a ParamInfo into a Vector in the same order. readRow rebuilds a ParamInfo by
 * reading each column by name, with a default per column, and the ExtraInfo Hashtable travels as
 * text through encodeProperties and decodeProperties.
 */
package TelmeTec;

import java.util.Hashtable;
import java.util.Vector;

class ProcedureColumnTable extends MetaDataTable
{
	/**
	 * The second argument is the column's position; it runs 0 to 14 and matches both the order of
	 * the columns array and the order toRow adds values.
	 */
	public static ColumnDescriptor2 ordinal = new ColumnDescriptor2("Ordinal", 0);
	public static ColumnDescriptor2 id = new ColumnDescriptor2("Id", 1);
	public static ColumnDescriptor2 catalogName = new ColumnDescriptor2("CatalogName", 2);
	public static ColumnDescriptor2 schemaName = new ColumnDescriptor2("SchemaName", 3);
	public static ColumnDescriptor2 procedureName = new ColumnDescriptor2("ProcedureName", 4);
	public static ColumnDescriptor2 parameterName = new ColumnDescriptor2("ParameterName", 5);
	public static ColumnDescriptor2 paramType = new ColumnDescriptor2("ParamType", 6);
	public static ColumnDescriptor2 dataType = new ColumnDescriptor2("DataType", 7);
	public static ColumnDescriptor2 columnSize = new ColumnDescriptor2("ColumnSize", 8);
	public static ColumnDescriptor2 precision = new ColumnDescriptor2("Precision", 9);
	public static ColumnDescriptor2 scale = new ColumnDescriptor2("Scale", 10);
	public static ColumnDescriptor2 isNullable = new ColumnDescriptor2("IsNullable", 11);
	public static ColumnDescriptor2 dataTypeName = new ColumnDescriptor2("DataTypeName", 12);
	public static ColumnDescriptor2 description = new ColumnDescriptor2("Description", 13);
	/**
	 * Only ExtraInfo passes the longer constructor form; it holds the properties Hashtable encoded
	 * as a single string.
	 */
	public static ColumnDescriptor2 extraInfo = new ColumnDescriptor2("ExtraInfo", 14, "string", '\uffff');

	/**
	 * Order matters: it must stay aligned with the indexes above and with the sequence of row.add
	 * calls in toRow.
	 */
	public static ColumnDescriptor2[] columns = new ColumnDescriptor2[] {ProcedureColumnTable.ordinal, ProcedureColumnTable.id, ProcedureColumnTable.catalogName, ProcedureColumnTable.schemaName, ProcedureColumnTable.procedureName, ProcedureColumnTable.parameterName, ProcedureColumnTable.paramType, ProcedureColumnTable.dataType, ProcedureColumnTable.columnSize, ProcedureColumnTable.precision, ProcedureColumnTable.scale, ProcedureColumnTable.isNullable, ProcedureColumnTable.dataTypeName, ProcedureColumnTable.description, ProcedureColumnTable.extraInfo};

	@Override
	public ColumnDescriptor2[] getColumns()
	{
		return columns;
	}

	/**
	 * The item must be a ParamInfo, or the cast throws ClassCastException; string fields are added
	 * as returned, so null values sit in their slots and keep later columns aligned.
	 */
	@Override
	public Vector toRow(Object item)
	{
		ParamInfo info = (ParamInfo)item;
		Vector row = new Vector();
		// Primitive values are boxed because a Vector stores only objects.
		row.add(new Integer(info.getOrdinal()));
		row.add(info.getId());
		row.add(info.getCatalogName());
		row.add(info.getSchemaName());
		row.add(info.getProcedureName());
		row.add(info.getParameterName());
		row.add(new Integer(info.getParamType()));
		row.add(new Integer(info.getDataType()));
		row.add(new Integer(info.getColumnSize()));
		row.add(new Integer(info.getPrecision()));
		row.add(new Integer(info.getScale()));
		row.add(new Boolean(info.isNullable()));
		row.add(info.getDataTypeName());
		row.add(info.getDescription());
		row.add(encodeProperties(info.getExtraInfo()));
		return row;
	}

	/**
	 * Columns are looked up by name rather than position, so column order in the source does not
	 * matter.
	 */
	@Override
	public Object readRow(RowReader reader) throws Exception
	{
		int ordinalValue = readInt(reader, ProcedureColumnTable.ordinal.name, 0);
		String idValue = readString(reader, ProcedureColumnTable.id.name, null);
		String catalogValue = readString(reader, ProcedureColumnTable.catalogName.name, null);
		String schemaValue = readString(reader, ProcedureColumnTable.schemaName.name, null);
		String procedureValue = readString(reader, ProcedureColumnTable.procedureName.name, null);
		String parameterValue = readString(reader, ProcedureColumnTable.parameterName.name, null);
		int paramTypeValue = readInt(reader, ProcedureColumnTable.paramType.name, 0);
		// Defaults apply per column: ordinal, paramType and scale use 0, DataType 12, ColumnSize
		// and Precision 255, IsNullable true, and the text columns null.
		int dataTypeValue = readInt(reader, ProcedureColumnTable.dataType.name, 12);
		int columnSizeValue = readInt(reader, ProcedureColumnTable.columnSize.name, 255);
		int precisionValue = readInt(reader, ProcedureColumnTable.precision.name, 255);
		int scaleValue = readInt(reader, ProcedureColumnTable.scale.name, 0);
		boolean nullableValue = readBoolean(reader, ProcedureColumnTable.isNullable.name, true);
		String dataTypeNameValue = readString(reader, ProcedureColumnTable.dataTypeName.name, null);
		String descriptionValue = readString(reader, ProcedureColumnTable.description.name, null);
		String extraInfoText = readString(reader, ProcedureColumnTable.extraInfo.name, null);
		// The stored text is turned back into the Hashtable that toRow encoded.
		Hashtable extraInfoValue = decodeProperties(extraInfoText);
		// Arguments follow the ParamInfo constructor's order, the same order as the columns.
		ParamInfo info = new ParamInfo(ordinalValue, idValue, catalogValue, schemaValue, procedureValue, parameterValue, paramTypeValue, dataTypeValue, columnSizeValue, precisionValue, scaleValue, nullableValue, dataTypeNameValue, descriptionValue, extraInfoValue);
		return info;
	}
}
