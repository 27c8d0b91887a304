package TelmeTec;

/**
 * One entry of a service document (OdataTablesReader); an entry that names no kind is an entity set.
 */
class TableEntry
{
	public String name = "";
	public String url = "";
	public String kind = "EntitySet";
}
