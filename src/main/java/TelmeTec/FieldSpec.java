/*
 * Mutable public descriptor of one field: its name, type, sizes, positions and flags.
 */
package TelmeTec;

public class FieldSpec
{
	public String name;
	public byte type;
	public int length;
	public int offset;
	public int position;
	public boolean required;
	public boolean nullable;
	public boolean repeated;
}
