package TelmeTec;

/** Base of the field sets: they copy themselves through clone. */
public class BaseFieldSet implements Cloneable
{
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
