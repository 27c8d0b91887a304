package TelmeTec;

/**
 * The schema namespace and entity name of the entity a request body is built for.
 */
class EntityMeta
{
	public String schemaNamespace = "";
	public String entityName = "";
}
