package TelmeTec;

/** The select as the MySQL front end reads it for INFORMATION_SCHEMA queries. */
public interface ModelA
{
	TableSource getTableSource();

	TableRefs<ColumnBase> getColumns();

	/** The WHERE condition as a filter. */
	PatternFilter getFilter();

	/** The GROUP BY items. */
	TableRefs<Item> getItems();
}
