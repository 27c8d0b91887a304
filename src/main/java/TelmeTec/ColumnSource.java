package TelmeTec;

/**
 * The select model: columns, FROM sources with their joins, WHERE, GROUP BY, HAVING, ORDER BY,
 * LIMIT/OFFSET and the parameter fields. SelectStatement builds and parses it.
 */
public abstract class ColumnSource extends TableDescriptor implements SqlStatement, ModelA, SelectDescriptor
{
	protected TableRefs<ColumnBase> columns = new TableRefs<ColumnBase>();
	protected TableRefs<TableSource> tables = new TableRefs<TableSource>();
	protected Condition where;
	protected Condition having;
	protected TableRefs<Item> groupBy = new TableRefs<Item>();
	protected TableRefs<SortItem> orderBy = new TableRefs<SortItem>();
	protected boolean distinct;
	protected boolean forUpdate;
	protected boolean withTies;
	protected Item limit;
	protected Item offset;
	protected String dialect;
	private boolean enabled = true;
	/** The INTO target of SELECT ... INTO, or null. */
	protected TableSource into;

	protected ColumnSource(Connection2 connection)
	{
		super(connection);
	}

	@Override
	public TableRefs<ColumnBase> getColumns()
	{
		return columns;
	}

	public void setColumns(TableRefs<ColumnBase> columns)
	{
		this.columns = columns;
	}

	/** The first FROM source. */
	@Override
	public TableSource getTable()
	{
		return tables.size() > 0 ? tables.get(0) : null;
	}

	public TableSource getSource()
	{
		return getTable();
	}

	@Override
	public TableSource getTableSource()
	{
		return getTable();
	}

	@Override
	public DescribeInfo getDescribeInfo()
	{
		return getTable();
	}

	@Override
	public String getTableName()
	{
		return getTable() == null ? null : getTable().getName();
	}

	@Override
	public String getName()
	{
		return getTableName();
	}

	public TableRefs<TableSource> getTables()
	{
		return tables;
	}

	/** The joins of the FROM clause. */
	public TableRefs<TableRef> getRefs()
	{
		return getJoins();
	}

	/** Every source of the FROM clause, joined and nested ones included. */
	public TableRefs<TableSource> getAllTables()
	{
		TableRefs<TableSource> all = new TableRefs<TableSource>();
		for (TableSource t : tables)
			all.addAll(t.chain());
		return all;
	}

	@Override
	public TableSource getTableSource(String name)
	{
		for (TableSource t : getAllTables())
			if (t.getAlias() != null && t.getAlias().equalsIgnoreCase(name))
				return t;
		for (TableSource t : getAllTables())
			if (t.matches(name))
				return t;
		return null;
	}

	public TableSource lookupTable(String name)
	{
		return getTableSource(name);
	}

	/** The select-list column with the name or alias, from the given table when one is named. */
	public ColumnBase lookupColumn(String table, String name)
	{
		for (ColumnBase c : columns)
			if (c.matchesName(name) && (table == null || table.length() == 0 || table.equalsIgnoreCase(c.getTableName())))
				return c;
		return null;
	}

	@Override
	public TableRefs<TableRef> getJoins()
	{
		TableRefs<TableRef> joins = new TableRefs<TableRef>();
		for (TableSource t : getAllTables())
			if (t.getJoin() != null)
				joins.add(t.getJoin());
		return joins;
	}

	@Override
	public boolean isQualifiedNames()
	{
		return getAllTables().size() > 1;
	}

	public Condition getWhere()
	{
		return where;
	}

	public Condition getCriteria()
	{
		return where;
	}

	@Override
	public PatternFilter getFilter()
	{
		return where == null ? null : new PatternFilter(null, where);
	}

	public Condition getHaving()
	{
		return having;
	}

	public TableRefs<Item> getGroupBy()
	{
		return groupBy;
	}

	@Override
	public TableRefs<Item> getItems()
	{
		return groupBy;
	}

	public TableRefs<SortItem> getOrderBy()
	{
		return orderBy;
	}

	public boolean isDistinct()
	{
		return distinct;
	}

	public boolean isForUpdate()
	{
		return forUpdate;
	}

	public boolean isWithTies()
	{
		return withTies;
	}

	public Item getLimit()
	{
		return limit;
	}

	public Item getOffset()
	{
		return offset;
	}

	public TableRefs<Field> getFields()
	{
		return parameters;
	}

	@Override
	public String getDialect()
	{
		return dialect != null ? dialect : super.getDialect();
	}

	/** True while enabled for a select from a metadata (sys_) table. */
	public boolean isMetadata()
	{
		String t = getTableName();
		return enabled && t != null && t.toLowerCase().startsWith("sys_");
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public TableSource getInto()
	{
		return into;
	}

	/** Puts the result's columns in place of the first * (or t.*); the columns around it keep their places. */
	public void expandWildcard(ColumnInfo[] result)
	{
		for (int i = 0; i < columns.size(); i++)
			if (columns.get(i) instanceof WildcardColumn)
			{
				columns.remove(i);
				for (int k = 0, n = result.length - columns.size(); k < n; k++)
					columns.add(i + k, new TableColumn(null, result[i + k].getColumnName()));
				return;
			}
	}

	/** True for SELECT * (or only t.* items). */
	public boolean isSelectAll()
	{
		for (ColumnBase c : columns)
			if (!(c instanceof WildcardColumn))
				return false;
		return columns.size() > 0;
	}

	@Override
	public String[] getSelectList()
	{
		String[] names = new String[columns.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = columns.get(i).getName();
		return names;
	}

	public void accept(ModelVisitor visitor) throws Exception
	{
		visitor.visit(this);
	}

	/** Binds each column through the resolver (it sets their Cells). */
	public void setResolver(StatementVisitor resolver) throws Exception
	{
		execute(resolver);
	}

	@Override
	public void execute(StatementVisitor context) throws Exception
	{
		context.setSchemaMgr(this);
		for (TableSource t : getAllTables())
			context.visitSource(t);
		for (ColumnBase c : columns)
			context.visitColumn(c);
	}

	@Override
	protected void copyFrom(TableDescriptor obj)
	{
		super.copyFrom(obj);
		ColumnSource c = (ColumnSource) obj;
		columns = new TableRefs<ColumnBase>(c.columns);
		tables = new TableRefs<TableSource>(c.tables);
		where = c.where;
		having = c.having;
		groupBy = new TableRefs<Item>(c.groupBy);
		orderBy = new TableRefs<SortItem>(c.orderBy);
		distinct = c.distinct;
		forUpdate = c.forUpdate;
		withTies = c.withTies;
		limit = c.limit;
		offset = c.offset;
		dialect = c.dialect;
		into = c.into;
	}
}
