package TelmeTec;

/**
 * Writes statements of the model as SQL text for a dialect. The default writes [bracket] names,
 * MySQL `backtick` names and CONCAT(), Sqlite and the ANSI dialects "double-quoted" names. A
 * builder use is setStatement / setTable / setWhere / setColumns / setValues, then toSql().
 */
public class Query implements Cloneable
{
	/** The dialect rules of this writer. */
	protected final Style dialect = new Style();

	private String name = "Default";
	private TableDescriptor statement;
	private TableSource table;
	private TableDescriptor model;
	private Condition where;
	private TableRefs columns;
	private TableRefs values;
	private TableRefs params;
	private String catalog;

	public Query(IdentifierQuote quoting)
	{
		if (quoting != null)
			setIdentifierQuoting(quoting);
	}

	public static Query create()
	{
		return new Query(null);
	}

	public static Query getDefault()
	{
		return new Query(null);
	}

	public static Query getInstance()
	{
		return new Query(null);
	}

	public static Query of(String dialectName)
	{
		return forDialect(dialectName);
	}

	/** The writer for a dialect name; unknown or empty names get the default writer. */
	public static Query forDialect(String dialectName)
	{
		String n = dialectName == null ? "" : dialectName.trim().toLowerCase();
		if (n.equals("sqlite"))
			return new SqliteProvider();
		Query q = new Query(null);
		if (n.equals("mysql") || n.equals("mariadb"))
		{
			q.dialect.setIdentifierQuote(new char[] { '`', '`' });
			q.dialect.concatFunction = true;
		}
		else if (n.equals("postgresql") || n.equals("oracle") || n.equals("generic") || n.equals("derby"))
			q.dialect.setIdentifierQuote(IdentifierQuote.QUOTE_CHARS.clone());
		else
			return q;
		q.name = dialectName.trim();
		return q;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public Query clone()
	{
		Query q = forDialect(getName());
		q.dialect.open = dialect.open;
		q.dialect.close = dialect.close;
		q.catalog = catalog;
		return q;
	}

	/** Writes table names that name no catalog with this one. */
	public Query withCatalog(String catalog)
	{
		this.catalog = catalog;
		return this;
	}

	public TableDescriptor getStatement()
	{
		return statement;
	}

	public void setIdentifierQuoting(IdentifierQuote quoting)
	{
		dialect.open = quoting.getOpen();
		dialect.close = quoting.getClose();
	}

	public void setStatement(TableDescriptor statement)
	{
		this.statement = statement;
	}

	public void setTable(TableSource table)
	{
		this.table = table;
	}

	/** The select the builder writes with a replaced WHERE. */
	public void setTable(TableDescriptor model)
	{
		this.model = model;
	}

	public void setWhere(Condition where)
	{
		this.where = where;
	}

	public void setColumns(TableRefs columns)
	{
		this.columns = columns;
	}

	public void setValues(TableRefs values)
	{
		this.values = values;
	}

	public void setParams(TableRefs params)
	{
		this.params = params;
	}

	/** Writes what the builder calls set. */
	public String toSql()
	{
		if (model instanceof ColumnSource)
		{
			ColumnSource c = (ColumnSource) ((ColumnSource) model).clone();
			c.where = where;
			return toSql(c);
		}
		if (statement instanceof CreateTableStatement && table != null && columns != null)
			return "CREATE TABLE " + name(table) + " (" + columnDefs(columns) + ");";
		if (statement instanceof InsertBase && table != null && values != null)
		{
			StringBuilder n = new StringBuilder(), v = new StringBuilder();
			for (Object o : values)
			{
				ColumnAssignment a = (ColumnAssignment) o;
				n.append(n.length() > 0 ? ", " : "").append(quote(a.getName()));
				v.append(v.length() > 0 ? ", " : "").append(formatItem(a.getValue()));
			}
			return "INSERT INTO " + name(table) + " (" + n + ") VALUES (" + v + ")";
		}
		return toSql(statement);
	}

	public String toSql(GraphQuery query)
	{
		return toSql(query.getStatement());
	}

	/** The statement as SQL of this dialect. */
	public String translate(GraphQuery query)
	{
		return toSql(query.getStatement());
	}

	public String rewrite(TableDescriptor statement)
	{
		return toSql(statement);
	}

	public String render(TableDescriptor statement)
	{
		return toSql(statement);
	}

	public String quote(String name)
	{
		return dialect.open + (dialect.close.length() > 0 ? name.replace(dialect.close, dialect.close + dialect.close) : name) + dialect.close;
	}

	/** The names quoted and joined with ", "; * stays as it is. */
	public String quoteColumns(String[] names)
	{
		StringBuilder sb = new StringBuilder();
		for (String n : names)
			sb.append(sb.length() > 0 ? ", " : "").append(n.equals("*") ? n : quote(n));
		return sb.toString();
	}

	public String formatColumn(Item column)
	{
		return formatItem(column);
	}

	public String formatCondition(Item condition)
	{
		return formatItem(condition);
	}

	public String toSql(TableDescriptor d)
	{
		StringBuilder sb = new StringBuilder();
		if (d instanceof ColumnSource)
			writeSelect(sb, (ColumnSource) d);
		else if (d instanceof InsertBase)
		{
			InsertBase i = (InsertBase) d;
			sb.append(i.getVerb()).append(" INTO ").append(name(i.getTable()));
			if (i.getColumnNames().size() > 0)
			{
				sb.append(" (");
				for (int n = 0; n < i.getColumnNames().size(); n++)
					sb.append(n > 0 ? ", " : "").append(quote(i.getColumnNames().get(n)));
				sb.append(")");
			}
			if (i.getSelect() != null)
				writeSelect(sb.append(' '), i.getSelect());
			else
			{
				sb.append(" VALUES ");
				for (int r = 0; r < i.getRows().size(); r++)
					sb.append(r > 0 ? ", " : "").append('(').append(list(i.getRows().get(r))).append(')');
			}
		}
		else if (d instanceof UpdateCommand)
		{
			UpdateCommand u = (UpdateCommand) d;
			sb.append("UPDATE ").append(name(u.getTable())).append(" SET ");
			for (int n = 0; n < u.getAssignments().size(); n++)
				sb.append(n > 0 ? ", " : "").append(quote(u.getAssignments().get(n).getName())).append(" = ").append(formatItem(u.getAssignments().get(n).getValue()));
			if (u.getWhere() != null)
				sb.append(" WHERE ").append(formatItem(u.getWhere()));
		}
		else if (d instanceof DeleteCommand)
		{
			DeleteCommand x = (DeleteCommand) d;
			sb.append(x.isGetDeleted() ? "GETDELETED" : "DELETE").append(" FROM ").append(name(x.getTable()));
			if (x.getWhere() != null)
				sb.append(" WHERE ").append(formatItem(x.getWhere()));
		}
		else if (d instanceof CreateTableStatement)
		{
			CreateTableStatement c = (CreateTableStatement) d;
			sb.append("CREATE TABLE ").append(c.isIfNotExists() ? "IF NOT EXISTS " : "").append(name(c.getTable()))
					.append(" (").append(columnDefs(c.getColumns())).append(");");
		}
		else if (d instanceof ProcedureCall && !(d instanceof StoredCall))
		{
			ProcedureCall p = (ProcedureCall) d;
			sb.append("CALL ").append(name(p.getTable())).append('(');
			for (int n = 0; n < p.getFields().size(); n++)
				sb.append(n > 0 ? ", " : "").append(argument(p.getFields().get(n)));
			sb.append(')');
		}
		else if (d instanceof StoredCall)
		{
			ProcedureCall p = (ProcedureCall) d;
			sb.append("EXEC ").append(name(p.getTable()));
			for (int n = 0; n < p.getFields().size(); n++)
			{
				Field f = p.getFields().get(n);
				sb.append(n > 0 ? ", " : " ");
				if (f.getName().length() > 0 && f.getValue() != null)
					sb.append(f.getName()).append(" = ");
				sb.append(argument(f));
			}
		}
		else if (d instanceof CacheStatement)
		{
			CacheStatement c = (CacheStatement) d;
			sb.append("CACHE ").append(c.isTempCache() ? "TEMP " : "").append(name(c.getTable())).append(' ');
			if (c.getColumns("").size() > 0)
			{
				String[] n = new String[c.getColumns("").size()];
				sb.append('(').append(quoteColumns((String[]) c.getColumns("").toArray(n))).append(") ");
			}
			sb.append(c.isAlterSchema() ? "ALTER SCHEMA " : "").append(c.isMetadataOnly() ? "SCHEMA ONLY " : "").append(toSql(c.getSourceTable()));
		}
		else if (d != null && d.text != null)
			sb.append(d.text);
		else if (d != null && d.getCommandType() != null)
			sb.append(d.getCommandType()).append(d.getTableName() == null ? "" : " " + quote(d.getTableName()));
		return sb.toString();
	}

	private String argument(Field f)
	{
		if (f.getValue() != null)
			return formatItem(new ParameterNode(f.getValue()));
		return f.getName();
	}

	private String columnDefs(TableRefs columns)
	{
		StringBuilder sb = new StringBuilder();
		int keys = 0;
		for (Object o : columns)
			if (((ColumnDef) o).primaryKey)
				keys++;
		for (Object o : columns)
		{
			ColumnDef c = (ColumnDef) o;
			sb.append(sb.length() > 0 ? ", " : "").append(quote(c.name)).append(' ').append(c.dataType == null ? "VARCHAR" : c.dataType);
			if (c.size != null && c.size.length() > 0)
				sb.append('(').append(c.size).append(c.scale != null && c.scale.length() > 0 ? "," + c.scale : "").append(')');
			if (!c.nullable)
				sb.append(" NOT NULL");
			if (c.primaryKey && keys == 1)
				sb.append(" PRIMARY KEY");
			if (c.autoIncrement != null)
				sb.append(' ').append(c.autoIncrement);
			if (c.defaultValue != null)
				sb.append(" DEFAULT ").append(c.defaultValue);
			if (c.unique)
				sb.append(" UNIQUE");
		}
		if (keys > 1)
		{
			sb.append(", PRIMARY KEY (");
			int n = 0;
			for (Object o : columns)
				if (((ColumnDef) o).primaryKey)
					sb.append(n++ > 0 ? ", " : "").append(quote(((ColumnDef) o).name));
			sb.append(')');
		}
		return sb.toString();
	}

	private void writeSelect(StringBuilder sb, ColumnSource s)
	{
		sb.append("SELECT ");
		if (s.isDistinct())
			sb.append("DISTINCT ");
		for (int i = 0; i < s.getColumns().size(); i++)
		{
			ColumnBase c = s.getColumns().get(i);
			sb.append(i > 0 ? ", " : "").append(formatItem(c));
			if (c.hasAlias() && !(c instanceof WildcardColumn))
				sb.append(" AS ").append(quote(c.getAlias()));
		}
		if (s.getInto() != null)
			sb.append(" INTO ").append(name(s.getInto()));
		if (s.getTables().size() > 0)
		{
			sb.append(" FROM ");
			for (int i = 0; i < s.getTables().size(); i++)
				writeSource(sb.append(i > 0 ? ", " : ""), s.getTables().get(i));
		}
		if (s.getWhere() != null)
			sb.append(" WHERE ").append(formatItem(s.getWhere()));
		if (s.getGroupBy().size() > 0)
			sb.append(" GROUP BY ").append(list(s.getGroupBy()));
		if (s.getHaving() != null)
			sb.append(" HAVING ").append(formatItem(s.getHaving()));
		for (int i = 0; i < s.getOrderBy().size(); i++)
		{
			SortItem o = s.getOrderBy().get(i);
			sb.append(i > 0 ? ", " : " ORDER BY ").append(formatItem(o.getExpression()));
			if (o.getCollation() != null)
				sb.append(" COLLATE ").append(o.getCollation());
			sb.append(o.getDirection() == SortOrder.Desc ? " DESC" : " ASC");
			if (o.getNullOrdering() != null)
				sb.append(" NULLS ").append(o.getNullOrdering());
		}
		if (s.getLimit() != null)
			sb.append(" LIMIT ").append(formatItem(s.getLimit()));
		if (s.getOffset() != null)
			sb.append(s.getLimit() == null ? " LIMIT -1" : "").append(" OFFSET ").append(formatItem(s.getOffset()));
		if (s.isForUpdate())
			sb.append(" FOR UPDATE");
	}

	private void writeSource(StringBuilder sb, TableSource t)
	{
		if (t.isDerived())
		{
			writeSelect(sb.append('('), t.getQuery());
			sb.append(')');
		}
		else if (t.isNested())
		{
			writeSource(sb.append('('), t.getNestedTable());
			sb.append(')');
		}
		else if (t.isTableFunction())
			sb.append(formatItem(t.getTableFunction()));
		else
			sb.append(name(t));
		if (t.isAliased() && !t.getAlias().equals(t.getName()))
			sb.append(" AS ").append(quote(t.getAlias()));
		TableRef j = t.getJoin();
		if (j != null)
		{
			sb.append(j.getJoinType() == JoinType.COMMA ? ", " : " " + j.getJoinType().getSql() + " ");
			writeSource(sb, j.getTable());
			if (j.getCondition() != null)
				sb.append(" ON ").append(formatItem(j.getCondition()));
			else if (j.getUsing() != null)
				sb.append(" USING (").append(quoteColumns(j.getUsing().toArray(new String[0]))).append(')');
		}
	}

	private String name(TableSource t)
	{
		if (t == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] { t.getCatalog() != null ? t.getCatalog() : catalog, t.getSchema(), t.getName() })
			if (part != null)
				sb.append(sb.length() > 0 ? "." : "").append(quote(part));
		return sb.toString();
	}

	private String list(TableRefs<Item> items)
	{
		StringBuilder sb = new StringBuilder();
		for (Item i : items)
			sb.append(sb.length() > 0 ? ", " : "").append(formatItem(i));
		return sb.toString();
	}

	private static int precedence(OperatorType o)
	{
		return o == OperatorType.MULTIPLY || o == OperatorType.DIVIDE || o == OperatorType.MODULO ? 2 : 1;
	}

	/** One expression, condition or column as SQL text. */
	public String formatItem(Item item)
	{
		if (item == null)
			return "NULL";
		if (item instanceof WildcardColumn)
			return item instanceof WildcardColumn && ((ColumnBase) item).getTable() != null ? name(((ColumnBase) item).getTable()) + ".*" : "*";
		if (item instanceof MetadataColumn)
		{
			MetadataColumn m = (MetadataColumn) item;
			// EXPR is the normalizer's wrapper of an operation column
			if (m.getName().equals("EXPR") && m.getChildren().size() == 1)
				return formatItem(m.getChildren().get(0));
			return m.getName() + "(" + list(m.getChildren()) + ")";
		}
		if (item instanceof ColumnReference)
		{
			ColumnBase c = (ColumnBase) item;
			TableSource t = c.getTable();
			String prefix = t == null ? "" : t.isAliased() ? quote(t.getAlias()) : name(t);
			return (prefix.length() > 0 ? prefix + "." : "") + quote(c.getName());
		}
		if (item instanceof ColumnBase && ((ColumnBase) item).getExpression() != null)
			return formatItem(((ColumnBase) item).getExpression());
		if (item instanceof Field)
		{
			Field f = (Field) item;
			if (f.getName() != null && f.getValue() == null)
				return f.getName();
			Result r = f.getValue();
			if (r == null || r.isNull())
				return "NULL";
			if (r.getType() == Type.NUMBER)
				return r.toString();
			if (r.getType() == Type.BOOLEAN)
				return r.asBoolean(false) ? "TRUE" : "FALSE";
			return "'" + r.toString().replace("'", "''") + "'";
		}
		if (item instanceof ExprNode)
		{
			ExprNode e = (ExprNode) item;
			if (e.getLeft() == null)
				return "-" + operand(e.getRight(), 3, false);
			if (e.getOperator() == OperatorType.CONCAT && dialect.concatFunction)
				return "CONCAT(" + formatItem(e.getLeft()) + ", " + formatItem(e.getRight()) + ")";
			int p = precedence(e.getOperator());
			return operand(e.getLeft(), p, false) + " " + e.getOperator().getSymbol() + " " + operand(e.getRight(), p, true);
		}
		if (item instanceof SubQuery)
		{
			StringBuilder sb = new StringBuilder("(");
			writeSelect(sb, ((SubQuery) item).getQuery());
			return sb.append(')').toString();
		}
		if (item instanceof Comparison.Values)
			return "(" + list(((Comparison.Values) item).getItems()) + ")";
		if (item instanceof Comparison)
		{
			Comparison c = (Comparison) item;
			switch (c.getOperator())
			{
			case FALSE:
				return "1 = 0";
			case EXISTS:
				return "EXISTS " + formatItem(c.getRight());
			case IS:
			case IS_NOT:
				return formatItem(c.getLeft()) + " " + c.getOperator().getSymbol() + " NULL";
			case CUSTOM:
				return formatItem(c.getLeft()) + " " + c.getCustomOperator() + " " + formatItem(c.getRight());
			default:
				return formatItem(c.getLeft()) + " " + c.getOperator().getSymbol() + " " + formatItem(c.getRight())
						+ (c.getEscape() != null ? " ESCAPE '" + c.getEscape().replace("'", "''") + "'" : "");
			}
		}
		if (item instanceof LogicalCondition)
		{
			LogicalCondition l = (LogicalCondition) item;
			String op = l.getOperator() == LogicalOperator.Or ? " OR " : " AND ";
			return logicalOperand(l.getLeft(), l.getOperator()) + op + logicalOperand(l.getRight(), l.getOperator());
		}
		if (item instanceof NotCondition)
			return "NOT (" + formatItem(((NotCondition) item).getOperand()) + ")";
		if (item instanceof ColumnPredicate)
		{
			ColumnPredicate p = (ColumnPredicate) item;
			return formatItem(p.getLeft()) + " " + p.getOperator() + " " + formatItem(p.getFirstOperand()) + " AND " + formatItem(p.getSecondOperand());
		}
		if (item instanceof ConstantCondition)
			return item.getValue().asBoolean(false) ? "TRUE" : "FALSE";
		return item.getValue().asString("NULL");
	}

	private String operand(Item i, int parent, boolean right)
	{
		String s = formatItem(i);
		if (i instanceof ExprNode && ((ExprNode) i).getLeft() != null)
		{
			int p = precedence(((ExprNode) i).getOperator());
			if (p < parent || (right && p == parent))
				return "(" + s + ")";
		}
		return s;
	}

	private String logicalOperand(Item i, LogicalOperator parent)
	{
		String s = formatItem(i);
		return i instanceof LogicalCondition && ((LogicalCondition) i).getOperator() != parent ? "(" + s + ")" : s;
	}

	/** The quoting and operator rules of a dialect. */
	public static class Style
	{
		String open = "[";
		String close = "]";
		boolean concatFunction = false;

		public void setIdentifierQuote(char[] quotes)
		{
			open = String.valueOf(quotes[0]);
			close = String.valueOf(quotes[1]);
		}
	}
}
