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

	/** Whether a comparison result (below, at or above 0) meets the operator; the others than =, <>, <, <=, >, >= always do. */
	public boolean holds(int cmp)
	{
		switch (this)
		{
		case EQUAL: return cmp == 0;
		case NOT_EQUAL: return cmp != 0;
		case BIGGER: return cmp > 0;
		case BIGGER_EQUAL: return cmp >= 0;
		case SMALLER: return cmp < 0;
		case SMALLER_EQUAL: return cmp <= 0;
		default: return true;
		}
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
