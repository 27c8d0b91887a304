package TelmeTec;

/**
 * One entry of a FROM clause: a named table [catalog.][schema.]name, a derived table (SELECT ...)
 * or a table function, with its alias, an optional nested (parenthesised) source and the join that
 * follows it.
 */
public class TableSource implements QueryNode, DescribeInfo, SourceNode, Cloneable
{
	private String catalog;
	private String schema;
	private String name;
	private String alias;
	private TableRef join;
	private TableSource nested;
	private ColumnSource query;
	private MetadataColumn tableFunction;

	public TableSource(String name)
	{
		this(null, null, name, null);
	}

	public TableSource(String name, String alias)
	{
		this(null, null, name, alias);
	}

	public TableSource(String catalog, String schema, String name, String alias)
	{
		this(catalog, schema, name, alias, null, null, null, null);
	}

	public TableSource(String catalog, String schema, String name, String alias, TableRef join, TableSource nested,
			ColumnSource query, MetadataColumn tableFunction)
	{
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
		this.alias = alias;
		this.join = join;
		this.nested = nested;
		this.query = query;
		this.tableFunction = tableFunction;
	}

	public TableSource(ColumnSource query, String alias)
	{
		this(query, null, alias);
	}

	public TableSource(ColumnSource query, String name, String alias)
	{
		this(null, null, name, alias, null, null, query, null);
	}

	public TableSource(String alias, TableSource nested)
	{
		this(null, null, null, alias, null, nested, null, null);
	}

	public TableSource(MetadataColumn tableFunction)
	{
		this(null, null, tableFunction == null ? null : tableFunction.getName(), null, null, null, null, tableFunction);
	}

	public String getCatalog()
	{
		return catalog;
	}

	public String getCatalogName()
	{
		return catalog;
	}

	public String getSchema()
	{
		return schema;
	}

	public String getSchemaName()
	{
		return schema;
	}

	public String getName()
	{
		return name;
	}

	public String getTableName()
	{
		return name;
	}

	@Override
	public String tableName()
	{
		return name;
	}

	@Override
	public TableRef filter()
	{
		return join;
	}

	/** The alias, or the name when none was given. */
	public String getAlias()
	{
		return alias != null ? alias : name;
	}

	/** True when an alias was given. */
	public boolean isAliased()
	{
		return alias != null;
	}

	public TableRef getJoin()
	{
		return join;
	}

	void setJoin(TableRef join)
	{
		this.join = join;
	}

	public boolean hasJoin()
	{
		return join != null;
	}

	/** True for a parenthesised join group, whose sources are in getInner(). */
	public boolean isJoined()
	{
		return nested != null;
	}

	public TableSource getNestedTable()
	{
		return nested;
	}

	public TableSource getInner()
	{
		return nested;
	}

	public boolean isNested()
	{
		return nested != null;
	}

	public ColumnSource getQuery()
	{
		return query;
	}

	public ColumnSource getModel()
	{
		return query;
	}

	public ColumnSource getColumnSource()
	{
		return query;
	}

	public boolean isDerived()
	{
		return query != null;
	}

	public MetadataColumn getTableFunction()
	{
		return tableFunction;
	}

	public boolean isTableFunction()
	{
		return tableFunction != null;
	}

	/** True for a source that is no stored table: a derived table or a table function. */
	public boolean isVirtual()
	{
		return isDerived() || isTableFunction();
	}

	/** The name when it is a URL such as csv://path, else null. */
	public String getUrl()
	{
		return name != null && name.contains("://") ? name : null;
	}

	/** The connection string a catalog-qualified name carries: its catalog, such as csv://dir in [csv://dir].[t]. */
	public String getConnectionString()
	{
		return catalog;
	}

	/** The URL of a nested source, such as (csv://path) AS t. */
	public String getSourceUrl()
	{
		return nested == null ? null : nested.getUrl();
	}

	/** The data source a catalog-qualified name points at: its catalog. */
	public String getDataSource()
	{
		return catalog;
	}

	/** True when the name or the alias is the given one, ignoring case. */
	public boolean matches(String tableName)
	{
		return tableName != null && (tableName.equalsIgnoreCase(alias) || tableName.equalsIgnoreCase(name));
	}

	/** All sources of this entry in order: itself, its nested sources and every joined table. */
	TableRefs<TableSource> chain()
	{
		TableRefs<TableSource> list = new TableRefs<TableSource>();
		for (TableSource t = this; t != null; t = t.join == null ? null : t.join.getTable())
		{
			list.add(t);
			if (t.nested != null)
				list.addAll(t.nested.chain());
		}
		return list;
	}

	/** The sources inside a join group, none for a table function, and null for a named table. */
	public TableRefs<TableSource> getTableRefs()
	{
		if (nested != null)
			return nested.chain();
		return tableFunction != null ? new TableRefs<TableSource>() : null;
	}

	/** The name with each part in the given quotes: [catalog].[schema].[name]. */
	public String getQuotedName(char open, char close)
	{
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] { catalog, schema, name })
			if (part != null)
			{
				if (sb.length() > 0)
					sb.append('.');
				sb.append(open).append(part).append(close);
			}
		return sb.toString();
	}

	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		return getQuotedName('[', ']');
	}
}
