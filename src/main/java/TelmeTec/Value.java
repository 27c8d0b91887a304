package TelmeTec;

/** A script value holding one object; ignoreValue is the store that setValue goes through. */
public class Value implements ScriptValue {

	private Object value;

	public Value(Object value) {
		this.value = value;
	}

	@Override
	public Object getValue() {
		return value;
	}

	public void ignoreValue(Object o) {
		value = o;
	}

	public void setValue(Object o) {
		ignoreValue(o);
	}

	/** A row a table command has read: its column values in the order of the command's columns. */
	public Object[] getValues() {
		return (Object[]) value;
	}
}
