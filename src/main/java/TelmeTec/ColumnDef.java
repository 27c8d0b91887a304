package TelmeTec;

/** A column definition of CREATE TABLE: name, type, size, scale and attributes, as written. */
public class ColumnDef extends ColumnSpec
{
	public boolean primaryKey = false;
	public boolean nullable = true;
	public boolean unique = false;
	public String precision;
	public String extra;
}
