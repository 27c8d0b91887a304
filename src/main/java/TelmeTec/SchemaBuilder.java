package TelmeTec;

import java.util.ArrayList;
import java.util.List;

/** Keeps the leaf columns ResultSetBuilder publishes and the parameters of the statement. */
public class SchemaBuilder implements Schema
{
	private List<ColumnDef2> columns = new ArrayList<ColumnDef2>();
	private List<Param> params;

	public void build(List<ColumnDef2> columns)
	{
		this.columns = columns;
	}

	public void setParams(List<Param> params)
	{
		this.params = params;
	}

	@Override
	public List<ColumnDef2> getColumns(String alias)
	{
		List<ColumnDef2> l = new ArrayList<ColumnDef2>();
		for (ColumnDef2 c : columns)
			if (c.getTable() != null && StringUtil.equalsIgnoreCase(c.getTable().getAlias(), alias))
				l.add(c);
		return l;
	}
}
