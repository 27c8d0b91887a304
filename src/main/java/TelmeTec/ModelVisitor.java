package TelmeTec;

/** Binds each qualified column of a select to the FROM source its qualifier names. */
public class ModelVisitor
{
	public void visit(ColumnSource model) throws Exception
	{
		for (int i = 0; i < model.columns.size(); i++)
		{
			ColumnBase c = model.columns.get(i);
			if (c.getTable() != null && c.getTable().getQuery() == null)
			{
				TableSource t = model.getTableSource(c.getTableName());
				if (t != null)
					c.setTable(t);
			}
		}
	}
}
