package TelmeTec;

/** A select-list column whose value is a function call. */
public class FunctionColumn extends ExprColumn
{
	public FunctionColumn(String alias, FunctionCall call)
	{
		super(alias, (Item) call);
	}
}
