package TelmeTec;

import java.util.ArrayList;
import java.util.List;

/**
 * The SELECT provider of the OData tables: ODataFilterBuilder turns the query's WHERE and ORDER
 * BY into $filter and $orderby, the selected columns give $select, LIMIT and OFFSET give $top and
 * $skip; the search runs and one row is written per entity, with "rows@next" while the service
 * has more pages (a next call gets that link back as input "rows@next").
 */
public class EntitySearchHandler extends ODataPayloadBuilder implements ConnectorProvider {
	/** the values the WHERE clause gives for columns (ConnectorUtil.attach) */
	protected AuthContext tokenHandler = new ConnectionProperties();
	/** the columns that are not sent in $filter */
	protected ColumnList queryBuilder = new ColumnList();
	protected boolean useSelectFilter = true;
	protected boolean useFilter = true;
	protected String queryType = "search";
	protected String queryUrl = "";
	protected String queryHref = "";

	@Override
	public void execute(MetadataWriter context) throws ODataException {
		configure(context);
		ConnectorUtil.attach(context, tokenHandler, this);
		buildRequest(context);
	}

	protected void buildRequest(MetadataWriter context) throws ODataException {
		GraphQuery query = (GraphQuery)context.getAttribute("query");
		ColumnSource select = (ColumnSource)query.getStatement();
		String table = query.getTable().getName();
		ColumnDescriptor[] columns = listColumns(context, table);
		TableInfo info = findTable(context, table);

		ODataFilterBuilder builder = new ODataFilterBuilder();
		builder.setODataVersion(getODataVersion());
		builder.setQueryTable(new ColumnList2(columns));
		builder.setIgnoredColumns(queryBuilder.getColumns());
		builder.setDatetimeFormat(getDateTimeFormat());
		builder.setDateFormat(getDateFormat());
		builder.parseQuery(select);
		countKeyword = StringUtils.isNullOrEmpty(builder.getCountKeyword()) ? "count" : builder.getCountKeyword().toLowerCase();
		// the Id pseudo column is not sent in $filter: with UseIdUrl, a WHERE of just Id = '<url>' fetches that entity
		String id = tokenHandler.getValue("Id");
		if (useIdUrl && queryType.equals("search") && select.getCriteria() instanceof Comparison && !StringUtils.isNullOrEmpty(id)) {
			queryType = "id";
			queryUrl = id;
		}

		String realName = info.getAttribute(ODataTableList.TableRealNameKey);
		properties.setValue("entityset", StringUtils.isNullOrEmpty(realName) ? info.getName() : realName);
		properties.setValue("tablehref", StringUtils.isNullOrEmpty(queryHref) ? info.getAttribute(ODataTableList.TableHrefKey) : queryHref);
		if (useFilter)
			properties.setValue("filter", builder.getFilter());
		properties.setValue("orderby", builder.getOrderBy());
		if (builder.getCountMode() == ODataFilterBuilder.CountMode.COUNTONLY)
			properties.setValue("count", "countonly");
		if (useSelectFilter && excludeSelect)
			properties.setValue("select", selectList(select, columns));
		String top = literal(select.getLimit());
		properties.setValue("top", top);
		properties.setValue("skip", literal(select.getOffset()));

		List<String> keyNames = new ArrayList<String>(), keyTypes = new ArrayList<String>();
		for (ColumnDescriptor c : columns)
			if (StringUtils.parseBoolean(c.getProperty("other:internalkey"), false)) {
				keyNames.add(c.getProperty("other:internalcolumnname"));
				keyTypes.add(c.getProperty("other:internaldatatype"));
			}
		properties.setValue("keynames", String.join(",", keyNames));
		properties.setValue("keytypes", String.join(",", keyTypes));

		// a following page: the link (after "rows so far|" when a cursor is used) is fetched as is
		int rowsSoFar = 0;
		String next = context.getInputValue("rows@next");
		if (!StringUtils.isNullOrEmpty(next)) {
			if (useNextPageCursor && next.indexOf('|') > 0) {
				rowsSoFar = StringUtils.parseInt(next.substring(0, next.indexOf('|')), 0);
				next = next.substring(next.indexOf('|') + 1);
			}
			properties.setValue("directurl", next);
		}
		addVersionProperty(properties);
		addFormatProperty(properties);

		ConnectionProperties[] entries = context.execute(new EntitySearchOperation(queryType, queryUrl), properties);
		writeResults(entries, rowsSoFar, StringUtils.parseInt(top, 0));
	}

	/** the internal names of the selected columns ("a/b" for a complex member), empty for * */
	private String selectList(ColumnSource select, ColumnDescriptor[] columns) {
		List<String> names = new ArrayList<String>();
		for (ColumnBase item : select.getColumns()) {
			if (!(item instanceof ColumnReference) || item instanceof WildcardItem)
				return "";
			for (ColumnDescriptor c : columns) {
				String internal = c.getProperty("other:internalcolumnname");
				if (c.getName().equalsIgnoreCase(((ColumnReference)item).getName()) && !StringUtils.isNullOrEmpty(internal) && !ODataFilterBuilder.isCDataColumn(internal)
						&& !StringUtils.parseBoolean(c.getProperty("other:isnavigation"), false) && !names.contains(internal.replace('.', '/')))
					names.add(internal.replace('.', '/'));
			}
		}
		return String.join(",", names);
	}

	private static String literal(Item item) {
		return item instanceof Field ? StringUtils.defaultIfNull(((Field)item).getResult().getString((String)null), "") : "";
	}
}
