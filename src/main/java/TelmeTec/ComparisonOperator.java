package TelmeTec;

/** Operators of a Comparison; CUSTOM carries its own operator text. */
public enum ComparisonOperator
{
	EQUAL("="), NOT_EQUAL("<>"), BIGGER(">"), BIGGER_EQUAL(">="), SMALLER("<"), SMALLER_EQUAL("<="),
	IS("IS"), IS_NOT("IS NOT"), LIKE("LIKE"), IN("IN"), CONTAINS("CONTAINS"), EXISTS("EXISTS"), FALSE("FALSE"), CUSTOM("");

	private final String symbol;

	ComparisonOperator(String symbol)
	{
		this.symbol = symbol;
	}

	public String getSymbol()
	{
		return symbol;
	}

	/** The operator for a symbol or keyword, or null. */
	public static ComparisonOperator fromSymbol(String s)
	{
		if (s.equals("!="))
			return NOT_EQUAL;
		for (ComparisonOperator o : values())
			if (o != CUSTOM && o.symbol.equalsIgnoreCase(s))
				return o;
		return null;
	}
}
