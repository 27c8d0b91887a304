package TelmeTec;

/**
 * Columns of one or more tables, keyed by column name; kept in ordinal order.
 */
public class ColumnList2 extends KeyedCollection<ColumnDescriptor> {

	public ColumnList2() {
		super(new ColumnDescriptor[0]);
	}

	public ColumnList2(ColumnDescriptor[] columns) {
		super(columns);
	}

	public int count() {
		return size();
	}

	public int getCount() {
		return size();
	}

	public boolean hasColumn(String name) {
		return containsKey(name);
	}

	public String getName(int index) throws CollectionException {
		return get(index).getColumnName();
	}

	public boolean isKey(int index) throws CollectionException {
		return get(index).isKey();
	}

	public boolean isPrimaryKey(int index) throws CollectionException {
		return get(index).isKey();
	}

	public String getAttribute(int index, String key) throws CollectionException {
		return get(index).getProperty(key);
	}

	/** The type name the schema scripts use ("string", "int", "datetime", ...). */
	public String getType(int index) throws CollectionException {
		return ColumnFactory.getTypeName(get(index).getDataType());
	}

	public boolean containsColumn(String name) {
		return containsKey(name);
	}

	public ColumnDescriptor getColumn(String name) throws CollectionException {
		return getByKey(name);
	}

	public String getColumnProperty(String name, String key) throws CollectionException {
		return getByKey(name).getProperty(key);
	}

	/**
	 * With a table name the column must also belong to that table.
	 */
	public boolean containsQualifiedColumn(String table, String name) {
		try {
			return getQualifiedColumn(table, name) != null;
		} catch (CollectionException e) {
			return false;
		}
	}

	public ColumnDescriptor getQualifiedColumn(String table, String name) throws CollectionException {
		for (ColumnDescriptor c : items) {
			if (c.getColumnName() != null && c.getColumnName().equalsIgnoreCase(name)
					&& (table == null || table.equalsIgnoreCase(c.getTableName()))) {
				return c;
			}
		}
		throw new CollectionException("Collection", "The key '" + name + "' can't be found in the collection");
	}

	public boolean isPartialSupported(String name) throws CollectionException {
		return getByKey(name).isPartial();
	}

	/** Hidden (pseudo) columns are not selected by a plain select list. */
	public boolean isSelected(int index) throws CollectionException {
		return !get(index).isHidden();
	}

	public String getColumnAlias(int index) throws CollectionException {
		return get(index).label();
	}

	public String getTableName(int index) throws CollectionException {
		return get(index).getTableName();
	}

	public String getColumnName(int index) throws CollectionException {
		return get(index).getColumnName();
	}

	@Override
	protected String getKey(ColumnDescriptor o) {
		return o.getColumnName();
	}

	@Override
	public int compare(ColumnDescriptor o1, ColumnDescriptor o2) {
		return Integer.compare(o1.getOrdinal(), o2.getOrdinal());
	}
}
