package TelmeTec;

/** A table column reached through a relation (table.column of a joined table). */
public class RelationColumn extends TableColumn
{
	public RelationColumn(TableSource table, String name, String alias)
	{
		super(table, name, alias);
	}
}
