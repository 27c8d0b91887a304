package TelmeTec;

import java.util.Hashtable;

/** A named item of a running script: its attributes by name, each with a text value. */
public class DataItem {
	private final String name;
	private final Hashtable<String, String> values = new Hashtable<String, String>();

	public DataItem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** null when the attribute is not set. */
	public String getValue(String attribute) {
		return attribute == null ? null : values.get(attribute);
	}

	/** A null value removes the attribute. */
	public void setValue(String attribute, String value) {
		if (value == null) {
			values.remove(attribute);
		} else {
			values.put(attribute, value);
		}
	}
}
