package TelmeTec;

import java.sql.Types;
import java.util.Hashtable;

/**
 * Base of the functions whose result has the type of their first argument (such as IFNULL or
 * COALESCE).
 */
public abstract class ExpressionFunction implements Function {

	/**
	 * The type of the column the function's first argument names, looked up in the column's own
	 * table or else the default table's columns; text when it names none.
	 */
	public static int resolveType(MetadataColumn column, Hashtable<String, ColumnList2> tables, ColumnList2 columns) throws Exception {
		TableRefs<Item> params = column.getParameters();
		if (params == null || params.size() == 0 || !(params.get(0) instanceof ColumnBase)) {
			return Types.VARCHAR;
		}
		ColumnBase arg = (ColumnBase) params.get(0);
		ColumnList2 list = arg.getTableName() != null && tables != null ? tables.get(arg.getTableName().toLowerCase()) : columns;
		if (list != null && list.containsColumn(arg.getName())) {
			return list.getColumn(arg.getName()).getDataType();
		}
		return Types.VARCHAR;
	}
}
