package TelmeTec;

/** TRUE or FALSE as a condition. */
public class ConstantCondition extends Condition
{
	private final boolean value;

	public ConstantCondition(boolean value)
	{
		this.value = value;
	}

	@Override
	public boolean isConstant()
	{
		return true;
	}

	@Override
	public Result getValue()
	{
		return new Result(Type.BOOLEAN, value);
	}
}
