package TelmeTec;

import java.util.Arrays;
import java.util.Vector;

/**
 * A node of the settings tree: names with one or more values each (names compare ignoring case).
 */
class SettingsNode {

	private final AuthContext values = new AuthContext();

	public void set(String name, String value) {
		values.set(name, value);
	}

	public String get(String name) {
		return values.get(name);
	}

	/** The names matching a pattern such as "profile:*". */
	public Vector list(String pattern) {
		return new Vector<String>(Arrays.asList(values.findNames(pattern)));
	}

	public int count(String name) {
		return values.getValueCount(name);
	}

	/** The index-th value of the name, from 1. */
	public String getAt(String name, int index) {
		return values.getValue(name, index - 1);
	}

	AuthContext values() {
		return values;
	}
}
