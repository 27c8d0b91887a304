/*
 * Captures the current row of a record set as a list of named, typed column values, optionally
 * cutting VARCHAR text to its declared size. The constructor loads the row at once and rethrows
 * any failure unchecked. Callers then look columns up by position or by case-insensitive label, or
 * take all values as an array in which date formatter values become timestamps.
 */
package TelmeTec;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;

public class QueryResult {
	private ArrayList<Column> columns;
	public int columnCount;
	private RecordSet source;
	private CacheOptions settings;
	private boolean initialized;

	QueryResult(RecordSet resultSet, CacheOptions settings) {
		this.source = resultSet;
		this.settings = settings;
		this.initialized = false;

		try {
			// Load failures are reported to the caller as unchecked exceptions.
			loadRows();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}
	/**
	 * Declared sizes keyed by lower-cased label; filled on the first load and used for VARCHAR
	 * truncation.
	 */
	private Hashtable<String, Integer> columnSizes;
	
	private void cacheColumnSizes(ColumnInfo[] columnInfo) throws SQLException {
		columnSizes = new Hashtable<String, Integer>();
		for (ColumnInfo columnDescriptor : columnInfo) {
			int j = columnDescriptor.getSize();
			columnSizes.put(columnDescriptor.getLabel().toLowerCase(), j);	
		}
		initialized = true;
	}
	
	public Column getColumn(int columnIndex) {
		return columns == null ? null : columns.get(columnIndex);
	}
	
	public Column findColumn(String columnLabel) {
		Column r=null;
		if (columns != null) {
			for (Column v : columns) {
				// The first column whose name matches regardless of case wins; no match gives
				// null.
				if (columnLabel
						.toLowerCase().equals(v.name.toLowerCase())) {
					r=v;
					break;
				}
			}
		}
		return r;
	}
	
	private void loadRows() throws Exception {
		if (source==null) return;
		columns = new ArrayList<Column>();
		columnCount = 0;
		// This local array shadows the field, so the field is reached through this.columns.
		ColumnInfo[] columns = source.getColumns();
		if (!initialized) {
			cacheColumnSizes(columns);
		}
		for (int i = 0; i < columns.length;){
			Object oValue = source.getValue(i);
			String sName = columns[i].getLabel();
			// With truncation on, a VARCHAR value longer than its size is cut, e.g. "abcdefgh"
			// with size 5 becomes "abcde".
			if (columns[i].getType() == java.sql.Types.VARCHAR
					&& settings.isTruncating()
					&& oValue != null
					&& oValue.toString().length() > columnSizes.get(sName
							.toLowerCase()).intValue()) {
				oValue = oValue.toString().substring(0,
						columnSizes.get(sName.toLowerCase()).intValue());
			}

			try {
				Column column = new Column(sName, columns[i].getType(), columns[i].getSize(), oValue);
				this.columns.add(column);
				columnCount++;
			} catch (Exception ex) {
				// A failing column stops the load, so columnCount counts only the columns already
				// added.
				break;
			}
			
			i++;
		}
	}	
	
	public static ResultSet executeQuery2(Connection localConnection, String sQL) throws SQLException {
		PreparedStatement localPreparedStatement = localConnection.prepareStatement(sQL);
		return localPreparedStatement.executeQuery();
	}	
	public void close() throws Exception {
		this.source.advance();
	}
	
	public Object[] getValues() {
		if (columns==null) return null;
		Object[] r = new Object[columns.size()];
		int i = 0;
		for (Column v : columns) {
			if (v.value instanceof DateFormatter) {
				// The conversion is written back into the column, so later calls return the
				// timestamp too.
				v.value= new Timestamp(((DateFormatter)v.value).toDate().getTime());
			}
			r[i] = v.value; i++;
		}
		return r;
	}

	public static class Column {
		public String name;
		public int type;
		public int size;
		public Object value;

		public Column(String name, int type, int size, Object value) {
			this.name = name;
			this.type = type;
			this.size = size;
			this.value = value;
		}
	}	
}
