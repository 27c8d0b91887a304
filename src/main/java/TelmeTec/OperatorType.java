package TelmeTec;

/** Arithmetic and string operators of an expression. */
public enum OperatorType
{
	PLUS("+"), MINUS("-"), MULTIPLY("*"), DIVIDE("/"), MODULO("%"), CONCAT("||");

	private final String symbol;

	OperatorType(String symbol)
	{
		this.symbol = symbol;
	}

	public String getSymbol()
	{
		return symbol;
	}
}
