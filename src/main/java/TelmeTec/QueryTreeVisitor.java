package TelmeTec;

/**
 * Rebuilds an item tree bottom-up: table columns go through rewriteColumn, function columns set
 * parentKind to FORMULA while their arguments are rewritten, conditions and operations are rebuilt
 * from their rewritten parts, and other nodes go through rewriteNode.
 */
public abstract class QueryTreeVisitor
{
	protected ParentKind parentKind = ParentKind.NONE;
	private Item result;

	protected ColumnBase rewriteColumn(TableColumn column) throws Exception
	{
		return column;
	}

	protected QueryNode rewriteNode(QueryNode item) throws Exception
	{
		return item;
	}

	public Item rewrite(Item item) throws Exception
	{
		result = rewriteItem(item);
		return result;
	}

	/** Rewrites a select's WHERE, HAVING, GROUP BY and ORDER BY in place. */
	protected void rewriteClauses(ColumnSource m) throws Exception
	{
		m.where = (Condition) rewrite(m.where);
		m.having = (Condition) rewrite(m.having);
		for (int i = 0; i < m.groupBy.size(); i++)
			m.groupBy.set(i, rewrite(m.groupBy.get(i)));
		for (int i = 0; i < m.orderBy.size(); i++)
		{
			SortItem s = m.orderBy.get(i);
			m.orderBy.set(i, new SortItem(rewrite(s.getExpression()), s.getDirection(), s.getNullOrdering(), s.getCollation()));
		}
	}

	public Item getResult()
	{
		return result;
	}

	protected Item rewriteItem(Item i) throws Exception
	{
		if (i == null)
			return null;
		if (i instanceof TableColumn)
			return rewriteColumn((TableColumn) i);
		if (i instanceof MetadataColumn)
		{
			MetadataColumn m = (MetadataColumn) i;
			ParentKind saved = parentKind;
			parentKind = ParentKind.FORMULA;
			TableRefs<Item> children = new TableRefs<Item>();
			try
			{
				for (Item c : m.getChildren())
					children.add(rewriteItem(c));
			}
			finally
			{
				parentKind = saved;
			}
			MetadataColumn n = new MetadataColumn(m.getName(), m.getQualifiedName(), children);
			n.copyFrom(m);
			return n;
		}
		if (i instanceof JoinItem || i instanceof WhereClause || i instanceof Join)
			return (Item) rewriteNode(i);
		if (i instanceof Comparison)
		{
			Comparison c = (Comparison) i;
			return new Comparison(rewriteItem(c.getLeft()), c.getOperator(), c.getCustomOperator(), rewriteItem(c.getRight()), c.getEscape());
		}
		if (i instanceof LogicalCondition)
		{
			LogicalCondition l = (LogicalCondition) i;
			return new LogicalCondition(rewriteItem(l.getLeft()), l.getOperator(), rewriteItem(l.getRight()));
		}
		if (i instanceof NotCondition)
			return new NotCondition(rewriteItem(((NotCondition) i).getOperand()));
		if (i instanceof ColumnPredicate)
		{
			ColumnPredicate p = (ColumnPredicate) i;
			return new ColumnPredicate(rewriteItem(p.getLeft()), rewriteItem(p.getFirstOperand()), rewriteItem(p.getSecondOperand()), p.getOperator());
		}
		if (i instanceof ExprNode)
		{
			ExprNode e = (ExprNode) i;
			return new ExprNode(e.getOperator(), rewriteItem(e.getLeft()), rewriteItem(e.getRight()));
		}
		return (Item) rewriteNode(i);
	}
}
