package TelmeTec;

/**
 * Rewrites the FROM sources and the qualified columns of a query's select. needsRewrite applies
 * the rewrite to the statement and tells whether its SQL changed.
 */
public abstract class SourceFilter
{
	protected TableSource rewriteKey(TableSource key) throws Exception
	{
		return key;
	}

	protected ColumnBase rewriteMessage(ColumnBase src) throws Exception
	{
		return src;
	}

	public boolean needsRewrite(GraphQuery query) throws Exception
	{
		if (!(query.getStatement() instanceof ColumnSource))
			return false;
		ColumnSource s = (ColumnSource) query.getStatement();
		String before = Query.getDefault().toSql(s);
		for (int i = 0; i < s.tables.size(); i++)
			s.tables.set(i, rewriteChain(s.tables.get(i)));
		for (int i = 0; i < s.columns.size(); i++)
			s.columns.set(i, rewriteMessage(s.columns.get(i)));
		return !before.equals(Query.getDefault().toSql(s));
	}

	private TableSource rewriteChain(TableSource t) throws Exception
	{
		TableSource r = rewriteKey(t);
		if (r.getJoin() != null)
		{
			TableRef j = r.getJoin();
			r.setJoin(new TableRef(j.getJoinType(), rewriteChain(j.getTable()), j.getCondition(), j.getUsing(), j.getHint()));
		}
		return r;
	}
}
