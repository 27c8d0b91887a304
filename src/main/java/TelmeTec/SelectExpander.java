package TelmeTec;

import java.util.Hashtable;

/**
 * Turns SELECT * into the list of the known columns of the statement's tables.
 */
class SelectExpander {

	/**
	 * The columns of every table of the statement are listed in table order; the third argument
	 * is not used.
	 */
	static GraphQuery expand(GraphQuery query, Hashtable tables, Object options) throws DriverException {
		ColumnSource from = query.getFrom();
		ColumnList2 all = new ColumnList2();
		for (TableSource ts : from.getAllTables()) {
			ColumnList2 columns = ts.getTableName() == null ? null : (ColumnList2) tables.get(ts.getTableName().toLowerCase());
			if (columns != null) {
				all.addAll(columns);
			}
		}
		return SchemaColumnResolver.buildSelectFrom(all, from.getTableName(), false, from);
	}
}
