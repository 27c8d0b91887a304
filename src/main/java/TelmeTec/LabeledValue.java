package TelmeTec;

public class LabeledValue extends Value
{
	public static LabeledValue ONE = new LabeledValue( 1, "1");
	public static LabeledValue MINUS_ONE = new LabeledValue( -1, "-1");
	public static LabeledValue ZERO = new LabeledValue( 0, "0");
	public static LabeledValue NULL_VALUE = new LabeledValue(null, "<null>");
	private String label;

	/**
	 * Creates a labeled value.
	 * @param value the value of the object.
	 * @param label the label of the value.
	 */
	public LabeledValue(Object value, String label) {
		super(value);
		this.label = label;
	}
	
	/**
	 * Returns a copy of this labeled value.
	 * @return a copy of this labeled value.
	 */
	public ScriptValue copy() throws Exception
	{
		return new LabeledValue(getValue(),label);
	}
	
	/**
	 * Ignores changes to a labeled value.
	 */
	@Override
	public void ignoreValue(Object o)
	{		
	}
	
	/**
	 * Sets the value through the base implementation.
	 */
	@Override
	public void setValue(Object o)
	{
		// Calls the base ignoreValue directly, bypassing this class's empty override.
		super.ignoreValue(o);
	}
	
	/**
	 * Returns the label on this labeled value.
	 */
	@Override
	public String toString() {
		// A null label falls back to the label of NULL_VALUE, "<null>".
		return label == null? NULL_VALUE.toString() : label;
	}
}
