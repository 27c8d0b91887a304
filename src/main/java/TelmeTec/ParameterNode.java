package TelmeTec;

/** A literal or parameter as the parser builds it (the Field of the model). */
public class ParameterNode extends Field
{
	public ParameterNode(String name, int type, int position, Result value)
	{
		super(name, type, position, value);
	}

	public ParameterNode(Result value)
	{
		super(value);
	}
}
