package TelmeTec;

/**
 * A value computed by a function over an expression of the query.
 */
public class Value2 {

	private final Function function;
	private final MetadataColumn expression;
	private Object value;

	public Value2(Function function, MetadataColumn expression, Object value) {
		this.function = function;
		this.expression = expression;
		this.value = value;
	}

	public Function getFunction() {
		return function;
	}

	public MetadataColumn getExpression() {
		return expression;
	}

	/** The computed value; a non-null default replaces a missing one. */
	public Object getValue(Object defValue) {
		return value == null ? defValue : value;
	}
}
