package TelmeTec;

/**
 * Tables or views of a metadata query, keyed and sorted by name.
 */
public class TableList extends KeyedCollection<TableInfo> {

	public TableList() {
		super(new TableInfo[0]);
	}

	public TableList(TableInfo[] tables) {
		super(tables);
	}

	public int count() {
		return size();
	}

	public String getCatalog(int index) throws CollectionException {
		return get(index).getCatalog();
	}

	public String getSchema(int index) throws CollectionException {
		return get(index).getSchema();
	}

	public String getName(int index) throws CollectionException {
		return get(index).getName();
	}

	@Override
	protected String getKey(TableInfo o) {
		return o.getName();
	}

	@Override
	public int compare(TableInfo o1, TableInfo o2) {
		return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
	}
}
