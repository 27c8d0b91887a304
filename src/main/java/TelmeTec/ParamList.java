package TelmeTec;

/**
 * Parameters of one or more stored procedures, keyed by parameter name.
 */
public class ParamList extends KeyedCollection<ParamInfo> {

	public ParamList() {
		super(new ParamInfo[0]);
	}

	public ParamList(ParamInfo[] params) {
		super(params);
	}

	public int getCount() {
		return size();
	}

	public int getDirection(int index) throws CollectionException {
		return get(index).getParamType();
	}

	public String getCatalog(int index) throws CollectionException {
		return get(index).getCatalog();
	}

	public String getSchema(int index) throws CollectionException {
		return get(index).getSchema();
	}

	public String getTableName(int index) throws CollectionException {
		return get(index).getProcedureName();
	}

	public String getName(int index) throws CollectionException {
		return get(index).getParameterName();
	}

	public int getSize(int index) throws CollectionException {
		return get(index).getColumnSize();
	}

	public int getOrdinal(int index) throws CollectionException {
		return get(index).getOrdinal();
	}

	@Override
	protected String getKey(ParamInfo o) {
		return o.getParameterName();
	}

	@Override
	public int compare(ParamInfo o1, ParamInfo o2) {
		return Integer.compare(o1.getOrdinal(), o2.getOrdinal());
	}
}
