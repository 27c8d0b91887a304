package TelmeTec;

/** A column of a CREATE TABLE as the engine passes it to the schema scripts. */
public class ColumnSpec
{
	public String name;
	public String dataType;
	public String size;
	public String scale;
	public String defaultValue;
	public String autoIncrement;
	public boolean isKey = false;
	public boolean isNullable = true;

	/** The script type for the SQL type name: string, int, long, double, decimal, bool, datetime, date, time or binary. */
	public String getRsbDataType()
	{
		String t = dataType == null ? "" : dataType.toLowerCase();
		if (t.equals("int") || t.equals("integer") || t.equals("smallint") || t.equals("tinyint") || t.equals("mediumint"))
			return "int";
		if (t.equals("bigint") || t.equals("long"))
			return "long";
		if (t.equals("float") || t.equals("double") || t.equals("real"))
			return "double";
		if (t.equals("decimal") || t.equals("numeric") || t.equals("money"))
			return "decimal";
		if (t.equals("bit") || t.equals("bool") || t.equals("boolean"))
			return "bool";
		if (t.equals("datetime") || t.equals("timestamp") || t.equals("datetime2"))
			return "datetime";
		if (t.equals("date") || t.equals("time"))
			return t;
		if (t.contains("binary") || t.contains("blob") || t.equals("image"))
			return "binary";
		return "string";
	}
}
