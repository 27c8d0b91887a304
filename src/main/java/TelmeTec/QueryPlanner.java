package TelmeTec;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The EnhancedQuery engine's plan of one SELECT. Per table it pushes down what the service can
 * take: the AND-ed conditions that compare one of its columns with a constant, and, when nothing
 * is left to do here, the ORDER BY, LIMIT and OFFSET. These go through ResultSetBuilder and
 * SqlClauseBuilder into the table's SelectCommandBuilder. Everything else is evaluated here on
 * the rows that come back: the kept conditions, joins, GROUP BY with the aggregates, HAVING,
 * computed columns, ORDER BY on them, DISTINCT, LIMIT, sub-queries and selects without a table.
 * Functions come from the connection's registry; an aggregate gets its argument's values over
 * one group (one entry per row for COUNT(*)).
 */
class QueryPlanner
{
	/** One row of the joined tables (values per table, null for a missed outer join) or of a group. */
	static class Row
	{
		final Object[][] values;
		List<Row> group;
		Object[] output;

		Row(Object[][] values)
		{
			this.values = values;
		}
	}

	private final ServiceConnection engine;
	private final AbstractConnection connection;
	private ColumnSource select;
	private final List<TableSource> tables = new ArrayList<TableSource>();
	private final List<ColumnInfo[]> columns = new ArrayList<ColumnInfo[]>();
	private final List<List<Object[]>> tableRows = new ArrayList<List<Object[]>>();
	/** The names and types of the output columns. */
	private ColumnInfo[] output;

	QueryPlanner(ServiceConnection engine, AbstractConnection connection)
	{
		this.engine = engine;
		this.connection = connection;
	}

	/** True when the statement has nothing the plain engine can't send to the service as it is. */
	static boolean isPassThrough(ColumnSource select)
	{
		if (select.getAllTables().size() != 1 || select.getTable().isVirtual() || select.isDistinct()
				|| select.getGroupBy().size() > 0 || select.getHaving() != null)
			return false;
		for (ColumnBase c : select.getColumns())
			if (!(c instanceof ColumnReference))
				return false;
		for (SortItem s : select.getOrderBy())
			if (!(s.getExpression() instanceof ColumnReference))
				return false;
		for (Item c : conjuncts(select.getWhere(), new ArrayList<Item>()))
			if (!isPushable(c, select.getTable(), true))
				return false;
		return true;
	}

	/** Splits a condition into its AND-ed parts. */
	static List<Item> conjuncts(Item c, List<Item> parts)
	{
		if (c instanceof LogicalCondition && ((LogicalCondition) c).getOperator() == LogicalOperator.And)
		{
			conjuncts(((LogicalCondition) c).getLeft(), parts);
			conjuncts(((LogicalCondition) c).getRight(), parts);
		}
		else if (c != null)
			parts.add(c);
		return parts;
	}

	/**
	 * A condition the service can take for the table: comparisons of one of its columns with a
	 * constant (=, <>, <, <=, >, >=, LIKE, IS [NOT] NULL), joined by AND, OR and NOT. An
	 * unqualified column counts as the table's only when it is the statement's one table.
	 */
	static boolean isPushable(Item c, TableSource table, boolean onlyTable)
	{
		if (isOperation(table) && !(c instanceof Comparison && ((Comparison) c).getOperator() == ComparisonOperator.EQUAL))
			return false; // an operation (sys_ table) takes only its inputs
		if (c instanceof LogicalCondition)
			return isPushable(((LogicalCondition) c).getLeft(), table, onlyTable) && isPushable(((LogicalCondition) c).getRight(), table, onlyTable);
		if (c instanceof NotCondition)
			return isPushable(((NotCondition) c).getOperand(), table, onlyTable);
		if (!(c instanceof Comparison))
			return false;
		Comparison cmp = (Comparison) c;
		switch (cmp.getOperator())
		{
		case IN: case CONTAINS: case EXISTS: case FALSE: case CUSTOM:
			return false;
		default:
			break;
		}
		Item l = cmp.getLeft(), r = cmp.getRight();
		// a comparison with NULL other than IS [NOT] is never true, which only the planner knows
		boolean nullTest = cmp.getOperator() == ComparisonOperator.IS || cmp.getOperator() == ComparisonOperator.IS_NOT;
		return (isColumnOf(l, table, onlyTable) && isValue(r, nullTest)) || (isColumnOf(r, table, onlyTable) && isValue(l, nullTest));
	}

	static boolean isOperation(TableSource table)
	{
		return table.getName() != null && table.getName().toLowerCase().startsWith("sys_");
	}

	/** The inputs a WHERE gives a sys_ operation: its column = value terms, by lower-case column name. */
	static Hashtable<String, String> inputs(ColumnSource select)
	{
		Hashtable<String, String> inputs = new Hashtable<String, String>();
		for (Item c : conjuncts(select.getWhere(), new ArrayList<Item>()))
			if (isPushable(c, select.getTable(), true))
			{
				Comparison cmp = (Comparison) c;
				boolean left = cmp.getLeft() instanceof ColumnReference;
				inputs.put(((ColumnReference) (left ? cmp.getLeft() : cmp.getRight())).getName().toLowerCase(), ValueConverter.toText((left ? cmp.getRight() : cmp.getLeft()).getValue().getValue()));
			}
		return inputs;
	}

	private static boolean isValue(Item i, boolean nullTest)
	{
		return i instanceof Field && i.getValue() != null && (nullTest || !i.getValue().isNull());
	}

	private static boolean isColumnOf(Item i, TableSource table, boolean onlyTable)
	{
		if (!(i instanceof ColumnReference) || i instanceof WildcardColumn)
			return false;
		TableSource t = ((ColumnReference) i).getTable();
		return t == null ? onlyTable : table.matches(t.getName());
	}

	/** Runs the SELECT and gives its result. */
	RecordSet execute(ColumnSource statement) throws Exception
	{
		List<Row> rows = run(statement);
		List<Object[]> values = new ArrayList<Object[]>();
		for (Row r : rows)
			values.add(r.output);
		return new PlanResult(output, values);
	}

	private List<Row> run(ColumnSource statement) throws Exception
	{
		List<Item> kept = prepare(statement);
		List<ResultSetBuilder> plans = new ArrayList<ResultSetBuilder>();
		for (int i = 0; i < tables.size(); i++)
			plans.add(plan(i, kept));
		for (int i = 0; i < tables.size(); i++)
			fetch(tables.get(i), plans.get(i));
		List<Row> rows = join(kept);
		if (grouped)
			rows = group(rows);
		for (Row r : rows)
			r.output = project(r);
		output = describe(rows.isEmpty() ? null : rows.get(0).output);
		if (output.length == 0)
			throw notSupported();
		if (!orderPushed)
			sort(rows);
		if (select.isDistinct())
		{
			Map<List<String>, Row> distinct = new LinkedHashMap<List<String>, Row>();
			for (Row r : rows)
			{
				List<String> key = new ArrayList<String>();
				for (Object o : r.output)
					key.add(ValueConverter.toText(o));
				distinct.putIfAbsent(key, r);
			}
			rows = new ArrayList<Row>(distinct.values());
		}
		if (!orderPushed)
		{
			int offset = count(select.getOffset(), 0);
			int limit = count(select.getLimit(), rows.size());
			rows = rows.subList(Math.min(offset, rows.size()), Math.min(rows.size(), offset + Math.max(limit, 0)));
		}
		return rows;
	}

	/** True when ORDER BY, LIMIT and OFFSET went to the service with the only table's conditions. */
	private boolean orderPushed;
	private boolean grouped;

	/** Normalizes the statement and gives its conditions: the AND-ed parts of WHERE and of the inner joins' ON. */
	List<Item> prepare(ColumnSource statement) throws Exception
	{
		select = (ColumnSource) new QueryNormalizer().normalize(new NormalizationFlags(NormalizationStep.RightJoin, NormalizationStep.CriteriaWithNot), statement);
		for (TableSource t : select.getAllTables())
			if (t.getName() != null || t.isVirtual())
				tables.add(t);
		grouped = select.getGroupBy().size() > 0 || select.getHaving() != null || hasAggregate(select);
		List<Item> kept = conjuncts(select.getWhere(), new ArrayList<Item>());
		for (int i = 1; i < tables.size(); i++)
		{
			TableRef join = tables.get(i - 1).getJoin();
			if (join != null && join.getJoinType() == JoinType.FULL)
				throw notSupported();
			if (join != null && join.getJoinType() != JoinType.LEFT)
				conjuncts(join.getCondition(), kept);
		}
		return kept;
	}

	/** Reads a table through its SelectCommandBuilder, or a FROM sub-query through its own plan. */
	private void fetch(TableSource t, ResultSetBuilder context) throws Exception
	{
		if (t.isDerived())
		{
			QueryPlanner sub = new QueryPlanner(engine, connection);
			List<Row> rows = sub.run(t.getQuery());
			List<Object[]> values = new ArrayList<Object[]>();
			for (Row r : rows)
				values.add(r.output);
			columns.add(sub.output);
			tableRows.add(values);
			return;
		}
		if (t.isTableFunction())
			throw notSupported();
		SelectCommandBuilder command = new SelectCommandBuilder(connection, engine, false, 0, 0, 0, 0, t, 0, null);
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Value v : command.execute(context))
			rows.add(v.getValues());
		columns.add(command.getColumns());
		tableRows.add(rows);
	}

	/**
	 * The planner context of table i: its star column, and the conditions it can take (moved out
	 * of kept; none for the inner side of a LEFT JOIN) and the ordering as planner nodes over its
	 * column leaves. ORDER BY, LIMIT and OFFSET go along when it is the only table, nothing is kept
	 * or grouped, and every ORDER BY item is one of its columns.
	 */
	ResultSetBuilder plan(int i, List<Item> kept) throws Exception
	{
		TableSource t = tables.get(i);
		List<Item> pushed = new ArrayList<Item>();
		TableRef join = i > 0 ? tables.get(i - 1).getJoin() : null;
		if (!t.isVirtual() && (join == null || join.getJoinType() != JoinType.LEFT))
			for (Item c : kept)
				if (isPushable(c, t, tables.size() == 1))
					pushed.add(c);
		if (!isOperation(t))
			kept.removeAll(pushed); // an operation may ignore its inputs: their terms are evaluated here too
		boolean orderable = !t.isVirtual() && !grouped && !select.isDistinct() && tables.size() == 1 && kept.isEmpty();
		ColumnGroup group = new ColumnGroup();
		group.columns().add(new ColumnDef2(t, "*", null, null, null, 0));
		Item where = null;
		for (Item c : pushed)
			where = where == null ? c : new LogicalCondition(where, LogicalOperator.And, c);
		if (where != null)
			adopt(group, toNode(where, t, group.columns()));
		TableRefs<OrderColumn> order = new TableRefs<OrderColumn>();
		for (SortItem s : select.getOrderBy())
			if (orderable && isColumnOf(s.getExpression(), t, true) && outputIndex(s.getExpression()) < 0)
			{
				ColumnDef2 c = new ColumnDef2(t, ((ColumnReference) s.getExpression()).getName(), null, null, null, 0);
				group.columns().add(c);
				order.add(new OrderColumn(c, s.getDirection() == SortOrder.Desc ? SortDirection.Desc : SortDirection.Asc));
			}
		orderPushed = orderable && order.size() == select.getOrderBy().size();
		if (order.size() > 0 && orderPushed)
			adopt(group, new OrderByNode(order));
		else
			group.columns().removeIf(c -> c.parent() == null && !"*".equals(c.getName()));
		ResultSetBuilder context = new ResultSetBuilder();
		TreeMap<String, ColumnGroup> groups = new TreeMap<String, ColumnGroup>();
		groups.put(t.getAlias(), group);
		context.setGroups(groups, false);
		context.setLookups(0, new ArrayList<DescribeInfo>(Arrays.asList(t)));
		int limit = -1, offset = -1;
		if (orderPushed)
		{
			limit = count(select.getLimit(), -1);
			offset = count(select.getOffset(), -1);
		}
		context.buildQuery(limit, offset);
		return context;
	}

	/** The number a LIMIT or OFFSET gives, def without one. */
	private int count(Item i, int def) throws Exception
	{
		if (i == null)
			return def;
		BigDecimal n = toNumber(evaluate(i, null));
		if (n == null)
			throw notSupported();
		return n.intValue();
	}

	/** Makes the node the root of the group's leaves that have none yet. */
	private static void adopt(ColumnGroup group, NodeVisitor root)
	{
		for (ColumnDef2 c : group.columns())
			if (c.parent() == null && !"*".equals(c.getName()))
				c.setParent(root);
	}

	/** The planner node of a pushed condition; its column leaves join the table's group. */
	private static ExpressionNode toNode(Item c, TableSource t, List<ColumnDef2> leaves)
	{
		if (c instanceof LogicalCondition)
		{
			LogicalCondition l = (LogicalCondition) c;
			return new LogicalNode(l, toNode(l.getLeft(), t, leaves), toNode(l.getRight(), t, leaves));
		}
		if (c instanceof NotCondition)
			return new UnaryNode((NotCondition) c, toNode(((NotCondition) c).getOperand(), t, leaves));
		Comparison cmp = (Comparison) c;
		return new ComparisonNode(cmp, leaf(cmp.getLeft(), cmp.getRight(), t, leaves), leaf(cmp.getRight(), cmp.getLeft(), t, leaves), false);
	}

	private static ExpressionNode leaf(Item i, Item other, TableSource t, List<ColumnDef2> leaves)
	{
		if (!(i instanceof ColumnReference))
			return (ExpressionNode) i;
		ColumnDef2 c = new ColumnDef2(t, ((ColumnReference) i).getName(), null, other, null, 0);
		leaves.add(c);
		return c;
	}

	/** Joins the tables in order; each kept condition is applied once all its tables are there. */
	private List<Row> join(List<Item> kept) throws Exception
	{
		List<Row> rows = new ArrayList<Row>();
		rows.add(new Row(new Object[tables.size()][]));
		List<Item> waiting = new ArrayList<Item>(kept);
		for (int i = 0; i < tables.size(); i++)
		{
			TableRef join = i > 0 ? tables.get(i - 1).getJoin() : null;
			boolean outer = join != null && join.getJoinType() == JoinType.LEFT;
			List<Item> now = new ArrayList<Item>();
			for (Item c : waiting)
				if (lastTable(c, -1) <= i)
					now.add(c);
			waiting.removeAll(now);
			List<Row> next = new ArrayList<Row>();
			for (Row r : rows)
			{
				boolean matched = false;
				for (Object[] v : tableRows.get(i))
				{
					Row n = new Row(r.values.clone());
					n.values[i] = v;
					if (outer && !isTrue(evaluate(join.getCondition(), n)))
						continue;
					matched = true;
					if (allTrue(now, n))
						next.add(n);
				}
				if (outer && !matched && allTrue(now, r))
					next.add(r);
			}
			rows = next;
		}
		if (tables.isEmpty() && !allTrue(waiting, rows.get(0)))
			rows.clear();
		return rows;
	}

	private boolean allTrue(List<Item> conditions, Row r) throws Exception
	{
		for (Item c : conditions)
			if (!isTrue(evaluate(c, r)))
				return false;
		return true;
	}

	/** The last table (by index) a condition reads; sub-queries read their own tables. */
	private int lastTable(Item i, int last) throws Exception
	{
		if (i instanceof ColumnReference && !(i instanceof WildcardColumn))
			return Math.max(last, locate((ColumnReference) i)[0]);
		for (Item c : children(i))
			last = lastTable(c, last);
		return last;
	}

	private static List<Item> children(Item i)
	{
		List<Item> l = new ArrayList<Item>();
		if (i instanceof LogicalCondition)
			l.addAll(Arrays.asList(((LogicalCondition) i).getLeft(), ((LogicalCondition) i).getRight()));
		else if (i instanceof NotCondition)
			l.add(((NotCondition) i).getOperand());
		else if (i instanceof Comparison)
			l.addAll(Arrays.asList(((Comparison) i).getLeft(), ((Comparison) i).getRight()));
		else if (i instanceof ColumnPredicate)
			l.addAll(Arrays.asList(((ColumnPredicate) i).getLeft(), ((ColumnPredicate) i).getFirstOperand(), ((ColumnPredicate) i).getSecondOperand()));
		else if (i instanceof ExprNode)
			l.addAll(Arrays.asList(((ExprNode) i).getLeft(), ((ExprNode) i).getRight()));
		else if (i instanceof Comparison.Values)
			l.addAll(((Comparison.Values) i).getItems());
		else if (i instanceof MetadataColumn)
			l.addAll(((MetadataColumn) i).getChildren());
		else if (i instanceof ComputedColumn && !(i instanceof SubQueryColumn))
			l.add(((ComputedColumn) i).getExpression());
		l.removeIf(c -> c == null);
		return l;
	}

	/** The table index and column index of a column; an unknown column is the code's error. */
	private int[] locate(ColumnReference c) throws Exception
	{
		String table = c.getTable() == null ? null : c.getTable().getName();
		for (int t = 0; t < tables.size(); t++)
			if (table == null || tables.get(t).matches(table))
				for (int i = 0; i < columns.get(t).length; i++)
					if (c.getName().equalsIgnoreCase(columns.get(t)[i].getName()))
						return new int[] {t, i};
		throw ErrorFactory.create("MetadataSchemaMgr", "Unrecognized column [{0}] in query for table [{1}].", c.getName(),
				tables.isEmpty() ? "" : tables.get(0).getName());
	}

	/** One row per group of equal GROUP BY values; without GROUP BY all rows are one group. */
	private List<Row> group(List<Row> rows) throws Exception
	{
		Map<List<String>, Row> groups = new LinkedHashMap<List<String>, Row>();
		for (Row r : rows)
		{
			List<String> key = new ArrayList<String>();
			for (Item g : select.getGroupBy())
				key.add(ValueConverter.toText(evaluate(g, r)));
			Row g = groups.get(key);
			if (g == null)
			{
				g = new Row(r.values);
				g.group = new ArrayList<Row>();
				groups.put(key, g);
			}
			g.group.add(r);
		}
		if (groups.isEmpty() && select.getGroupBy().size() == 0)
		{
			Row all = new Row(new Object[tables.size()][]);
			all.group = rows;
			groups.put(new ArrayList<String>(), all);
		}
		List<Row> result = new ArrayList<Row>();
		for (Row g : groups.values())
			if (select.getHaving() == null || isTrue(evaluate(select.getHaving(), g)))
				result.add(g);
		return result;
	}

	private boolean hasAggregate(ColumnSource s) throws Exception
	{
		for (ColumnBase c : s.getColumns())
			if (hasAggregate(c))
				return true;
		for (SortItem o : s.getOrderBy())
			if (hasAggregate(o.getExpression()))
				return true;
		return false;
	}

	private boolean hasAggregate(Item i) throws Exception
	{
		if (i instanceof MetadataColumn && isAggregate(((MetadataColumn) i).getName()))
			return true;
		for (Item c : children(i))
			if (hasAggregate(c))
				return true;
		return false;
	}

	private boolean isAggregate(String name) throws Exception
	{
		return connection.getFunction(name).isAggregate();
	}

	/** The output values of a row: star columns expand to their tables' columns. */
	private Object[] project(Row r) throws Exception
	{
		List<Object> values = new ArrayList<Object>();
		for (ColumnBase c : select.getColumns())
			if (c instanceof WildcardColumn)
			{
				for (int t = 0; t < tables.size(); t++)
					if (c.getTable() == null || tables.get(t).matches(c.getTable().getName()))
						for (int i = 0; i < columns.get(t).length; i++)
							values.add(r.values[t] == null ? null : r.values[t][i]);
			}
			else
				values.add(evaluate(c, r));
		return values.toArray();
	}

	/** The output columns: a table column keeps its type, a computed one takes its function's or its first value's. */
	private ColumnInfo[] describe(Object[] first) throws Exception
	{
		List<ColumnInfo> infos = new ArrayList<ColumnInfo>();
		for (ColumnBase c : select.getColumns())
		{
			if (c instanceof WildcardColumn)
			{
				for (int t = 0; t < tables.size(); t++)
					if (c.getTable() == null || tables.get(t).matches(c.getTable().getName()))
						infos.addAll(Arrays.asList(columns.get(t)));
				continue;
			}
			String name = c.hasAlias() ? c.getAlias() : c instanceof ColumnReference ? c.getName() : c.toString();
			ColumnDescriptor d;
			if (c instanceof ColumnReference)
			{
				int[] at = locate((ColumnReference) c);
				d = columns.get(at[0])[at[1]];
			}
			else
				d = ColumnFactory.createGenerated(null, null, null, name, 0, typeOf(c, first == null ? null : first[infos.size()]), false, true, null);
			infos.add(new ColumnInfo(new ColumnDescriptor(infos.size(), d.tableName(), null, name, null, d)));
		}
		return infos.toArray(new ColumnInfo[infos.size()]);
	}

	/** The type of a computed column: the function's, else that of its value. */
	private String typeOf(ColumnBase c, Object v) throws Exception
	{
		Item e = c instanceof ComputedColumn ? ((ComputedColumn) c).getExpression() : c;
		if (e instanceof MetadataColumn)
		{
			Function f = connection.getFunction(((MetadataColumn) e).getName());
			if (f.getDataType() >= 0)
				return ColumnFactory.getTypeName(f.getDataType());
		}
		if (v instanceof BigDecimal)
			return ((BigDecimal) v).scale() <= 0 ? "long" : "decimal";
		if (v instanceof Integer || v instanceof Long)
			return "long";
		if (v instanceof Number)
			return "double";
		if (v instanceof Boolean)
			return "bool";
		return v instanceof java.util.Date || v instanceof DateFormatter ? "datetime" : "string";
	}

	/** Sorts by the ORDER BY items: an output column by position or name, else an expression of the row. */
	private void sort(List<Row> rows) throws Exception
	{
		if (select.getOrderBy().size() == 0)
			return;
		Map<Row, Object[]> keys = new HashMap<Row, Object[]>();
		for (Row r : rows)
		{
			Object[] k = new Object[select.getOrderBy().size()];
			for (int i = 0; i < k.length; i++)
			{
				Item e = select.getOrderBy().get(i).getExpression();
				int at = outputIndex(e);
				k[i] = at >= 0 ? r.output[at] : evaluate(e, r);
			}
			keys.put(r, k);
		}
		Comparator<Row> order = (a, b) -> {
			for (int i = 0; i < select.getOrderBy().size(); i++)
			{
				int c = compare(keys.get(a)[i], keys.get(b)[i]);
				if (c != 0)
					return select.getOrderBy().get(i).getDirection() == SortOrder.Desc ? -c : c;
			}
			return 0;
		};
		rows.sort(order);
	}

	/** The output column an ORDER BY item names: a position, or the alias of a select-list column. */
	private int outputIndex(Item e) throws Exception
	{
		if (e instanceof Field && e.getValue().getType() == Type.NUMBER)
		{
			int at = toNumber(e.getValue().getValue()).intValue() - 1;
			if (at < 0 || at >= (output == null ? select.getColumns().size() : output.length))
				throw ErrorFactory.create("MetadataSchemaMgr", "Unrecognized column [{0}] in query for table [{1}].", at + 1, tables.isEmpty() ? "" : tables.get(0).getName());
			return at;
		}
		if (e instanceof ColumnReference && ((ColumnReference) e).getTable() == null)
			for (int i = 0; i < select.getColumns().size(); i++)
				if (((ColumnReference) e).getName().equalsIgnoreCase(select.getColumns().get(i).getAlias()))
					return output == null ? i : position(i);
		return -1;
	}

	/** The output position of select item i, star columns counted as their tables' columns. */
	private int position(int item)
	{
		int at = 0;
		for (int j = 0; j < item; j++)
		{
			ColumnBase c = select.getColumns().get(j);
			if (!(c instanceof WildcardColumn))
			{
				at++;
				continue;
			}
			for (int t = 0; t < tables.size(); t++)
				if (c.getTable() == null || tables.get(t).matches(c.getTable().getName()))
					at += columns.get(t).length;
		}
		return at;
	}

	/** The value of an item on a row (null for none). */
	Object evaluate(Item i, Row r) throws Exception
	{
		if (i instanceof WildcardColumn)
			return 1L;
		if (i instanceof ColumnReference)
		{
			int[] at = locate((ColumnReference) i);
			return r.values[at[0]] == null ? null : r.values[at[0]][at[1]];
		}
		if (i instanceof Field || i instanceof ConstantCondition)
		{
			Result v = i.getValue();
			return v.getType() == Type.NUMBER ? toNumber(v.getValue()) : v.getValue();
		}
		if (i instanceof SubQueryColumn || i instanceof SubQuery)
		{
			List<Object> v = subQuery(i instanceof SubQuery ? ((SubQuery) i).getQuery() : ((SubQuery) ((SubQueryColumn) i).getExpression()).getQuery());
			return v.isEmpty() ? null : v.get(0);
		}
		if (i instanceof ComputedColumn)
			return evaluate(((ComputedColumn) i).getExpression(), r);
		if (i instanceof ExprNode)
			return arithmetic((ExprNode) i, r);
		if (i instanceof MetadataColumn)
			return call((MetadataColumn) i, r);
		if (i instanceof LogicalCondition)
		{
			LogicalCondition l = (LogicalCondition) i;
			Object a = evaluate(l.getLeft(), r);
			if (l.getOperator() == LogicalOperator.Or ? isTrue(a) : a != null && !isTrue(a))
				return isTrue(a);
			Object b = evaluate(l.getRight(), r);
			if (l.getOperator() == LogicalOperator.Or ? isTrue(b) : b != null && !isTrue(b))
				return isTrue(b);
			return a == null || b == null ? null : isTrue(a);
		}
		if (i instanceof NotCondition)
		{
			Object v = evaluate(((NotCondition) i).getOperand(), r);
			return v == null ? null : !isTrue(v);
		}
		if (i instanceof ColumnPredicate && ((ColumnPredicate) i).getOperator().toUpperCase().endsWith("BETWEEN"))
		{
			ColumnPredicate p = (ColumnPredicate) i;
			Object v = evaluate(p.getLeft(), r), a = evaluate(p.getFirstOperand(), r), b = evaluate(p.getSecondOperand(), r);
			if (v == null || a == null || b == null)
				return null;
			boolean in = compare(v, a) >= 0 && compare(v, b) <= 0;
			return p.getOperator().toUpperCase().startsWith("NOT") ? !in : in;
		}
		if (i instanceof Comparison)
			return compare((Comparison) i, r);
		throw notSupported();
	}

	private Object compare(Comparison c, Row r) throws Exception
	{
		if (c.getOperator() == ComparisonOperator.EXISTS)
			return !subQuery(c.getSubquery()).isEmpty();
		Object a = evaluate(c.getLeft(), r);
		switch (c.getOperator())
		{
		case IS:
			return a == null;
		case IS_NOT:
			return a != null;
		case IN:
			if (a == null)
				return null;
			List<Object> values = new ArrayList<Object>();
			if (c.getRight() instanceof SubQuery)
				values = subQuery(c.getSubquery());
			else
				for (Item v : ((Comparison.Values) c.getRight()).getItems())
					values.add(evaluate(v, r));
			for (Object v : values)
				if (v != null && compare(a, v) == 0)
					return true;
			return false;
		default:
			break;
		}
		Object b = evaluate(c.getRight(), r);
		if (a == null || b == null)
			return null;
		switch (c.getOperator())
		{
		case LIKE: return new PatternFilter(ValueConverter.toText(b), null).matches(ValueConverter.toText(a));
		case CONTAINS: case FALSE: case CUSTOM: throw notSupported();
		default: return c.getOperator().holds(compare(a, b));
		}
	}

	/** The first column of an uncorrelated sub-query's rows. */
	private List<Object> subQuery(ColumnSource query) throws Exception
	{
		List<Object> values = new ArrayList<Object>();
		for (Row r : new QueryPlanner(engine, connection).run(query))
			values.add(r.output.length > 0 ? r.output[0] : null);
		return values;
	}

	private Object arithmetic(ExprNode e, Row r) throws Exception
	{
		Object b = evaluate(e.getRight(), r);
		if (e.getLeft() == null)
			return toNumber(b) == null ? null : toNumber(b).negate();
		Object a = evaluate(e.getLeft(), r);
		if (a == null || b == null)
			return null;
		if (e.getOperator() == OperatorType.CONCAT)
			return ValueConverter.toText(a) + ValueConverter.toText(b);
		BigDecimal x = toNumber(a), y = toNumber(b);
		if (x == null || y == null)
			return null;
		switch (e.getOperator())
		{
		case PLUS: return x.add(y);
		case MINUS: return x.subtract(y);
		case MULTIPLY: return x.multiply(y);
		case DIVIDE: return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL64);
		default: return y.signum() == 0 ? null : x.remainder(y);
		}
	}

	/** A function of the registry; an aggregate gets its argument's values over the row's group. */
	private Object call(MetadataColumn m, Row r) throws Exception
	{
		Function f = connection.getFunction(m.getName());
		List<Object> args = new ArrayList<Object>();
		if (f.isAggregate())
		{
			if (r.group == null)
				throw notSupported();
			for (Row g : r.group)
				for (Item a : m.getChildren())
					args.add(evaluate(a, g));
			return f.evaluate(args.toArray());
		}
		for (Item a : m.getChildren())
		{
			// a number goes as the functions take one: a whole number as a Long, another as a Double
			Object v = evaluate(a, r);
			args.add(v instanceof BigDecimal ? (((BigDecimal) v).stripTrailingZeros().scale() <= 0 ? (Object) ((BigDecimal) v).longValue() : (Object) ((BigDecimal) v).doubleValue()) : v);
		}
		return f.evaluate(args.toArray());
	}

	static BigDecimal toNumber(Object v)
	{
		if (v instanceof BigDecimal)
			return (BigDecimal) v;
		if (v instanceof Boolean)
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		try
		{
			return v == null ? null : new BigDecimal(ValueConverter.toText(v).trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/** Numbers (and booleans against numbers) compare by value, everything else as text ignoring case. */
	static int compare(Object a, Object b)
	{
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean)
		{
			BigDecimal x = toNumber(a), y = toNumber(b);
			if (x != null && y != null)
				return x.compareTo(y);
		}
		return ValueConverter.toText(a).compareToIgnoreCase(ValueConverter.toText(b));
	}

	static boolean isTrue(Object v)
	{
		if (v instanceof Boolean)
			return (Boolean) v;
		BigDecimal n = toNumber(v);
		return n != null && n.signum() != 0;
	}

	private DriverException notSupported()
	{
		return ErrorFactory.create("Normalization", "Normalization is not supported for the SQL statement '{0}'.", Query.getDefault().toSql(select));
	}
}
