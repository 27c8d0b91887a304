package TelmeTec;

import java.util.Hashtable;

/**
 * One property of an entity with its value: the name sent to the service, the column it comes
 * from, its Edm type (dataType for the providers, type for ODataService's own lists), key and
 * navigation flags, and the members of a complex value.
 */
class PropertyValue
{
	public String name = "";
	public String columnName = "";
	public String dataType = "";
	public String type = "";
	public int columnType = 0;
	public String value = "";
	public boolean isKey = false;
	public boolean isNavigation = false;
	public boolean isCollection = false;
	public String entitySet = "";
	public String navigationEntitySet = "";
	public String navigationIsCollection = "";
	public String schemaNamespace = "";
	public Hashtable<String, PropertyValue> complexValues = new Hashtable<String, PropertyValue>();

	public PropertyValue()
	{
	}

	public PropertyValue(ColumnDescriptor column)
	{
		name = column.getName();
		columnName = column.getProperty("other:internalcolumnname");
		columnType = column.getSqlType();
		dataType = column.getProperty("other:internaldatatype");
		schemaNamespace = column.getProperty("other:schemanamespace");
		isKey = column.isKey();
	}

	public void copyTo(PropertyValue target)
	{
		target.name = name;
		target.columnName = columnName;
		target.dataType = dataType;
		target.type = type;
		target.columnType = columnType;
		target.value = value;
		target.isKey = isKey;
		target.isNavigation = isNavigation;
		target.isCollection = isCollection;
		target.entitySet = entitySet;
		target.navigationEntitySet = navigationEntitySet;
		target.navigationIsCollection = navigationIsCollection;
		target.schemaNamespace = schemaNamespace;
		target.complexValues = new Hashtable<String, PropertyValue>(complexValues);
	}
}
