package TelmeTec;

/** A literal select-list column as the parser builds it (the FieldColumn of the model). */
public class ConstantColumn extends FieldColumn
{
	public ConstantColumn(String alias, Field field)
	{
		super(alias, field);
	}
}
