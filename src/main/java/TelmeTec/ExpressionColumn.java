package TelmeTec;

/** An expression column as the result binding sees it; the handler evaluates it when set. */
public class ExpressionColumn extends ExprColumn
{
	private Object handler;

	public ExpressionColumn(String alias, Item expression)
	{
		super(alias, expression);
	}

	public ExpressionColumn(String alias, ExpressionNode expression)
	{
		super(alias, (Item) expression);
	}

	public Object getHandler()
	{
		return handler;
	}

	public void setHandler(Object handler)
	{
		this.handler = handler;
	}
}
