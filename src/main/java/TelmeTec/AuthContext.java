package TelmeTec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

/**
 * One row or item: an ordered map from case-insensitive names to one or more values. A name
 * ending in "#" appends a value to the name without the "#"; plain put replaces the value unless
 * the row is multi-valued.
 */
public class AuthContext {

	/** Formats the value of a column of this row. */
	public interface Formatter {
		String format(ColumnDescriptor column, boolean ignoreCase);
	}

	private final LinkedHashMap<String, String> names = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, List<String>> values = new LinkedHashMap<String, List<String>>();
	private boolean multiValued = false;
	private boolean caseInsensitive = true;
	private Object connection;
	private String selector = "*";

	private String key(String name) {
		return caseInsensitive ? name.toLowerCase() : name;
	}

	public void setCaseInsensitive(boolean value) {
		caseInsensitive = value;
	}

	public void setConnection(Object connection) {
		this.connection = connection;
	}

	public Iterable<String> keys() {
		return names.values();
	}

	public boolean isEmpty() {
		return names.isEmpty();
	}

	/** Same as put: a name ending in "#" appends. */
	public void setField(String name, String value) {
		put(name, value);
	}

	public int countOf(String name) {
		return getValueCount(name);
	}

	public String getValueAt(String name, int index) {
		return getValue(name, index);
	}

	public void setMultiValued(boolean value) {
		multiValued = value;
	}

	public void put(String name, String value) {
		boolean append = multiValued;
		if (name.endsWith("#")) {
			name = name.substring(0, name.length() - 1);
			append = true;
		}
		String key = key(name);
		List<String> list = values.get(key);
		if (list == null || !append) {
			list = new ArrayList<String>();
			values.put(key, list);
			names.put(key, name);
		}
		list.add(value);
	}

	public void set(String name, String value) {
		if (name.endsWith("#")) {
			put(name, value);
			return;
		}
		String key = key(name);
		List<String> list = new ArrayList<String>();
		list.add(value);
		values.put(key, list);
		names.put(key, name);
	}

	public void setProperty(String name, String value) {
		set(name, value);
	}

	public void setValue(String name, String value) {
		set(name, value);
	}

	/** The first value of the name, or null. */
	public String get(String name) {
		return getValue(name, 0);
	}

	public String getProperty(String name) {
		return get(name);
	}

	public String getValue(String name) {
		return get(name);
	}

	public String getValue(String name, int index) {
		List<String> list = name == null ? null : values.get(key(name));
		return list == null || index < 0 || index >= list.size() ? null : list.get(index);
	}

	public int getValueCount(String name) {
		List<String> list = name == null ? null : values.get(key(name));
		return list == null ? 0 : list.size();
	}

	public int getCount(String name) {
		return getValueCount(name);
	}

	public void remove(String name) {
		values.remove(key(name));
		names.remove(key(name));
	}

	public String[] getNames() {
		return names.values().toArray(new String[names.size()]);
	}

	/** The names matching a pattern such as "properties:*" ('*' is any run of characters), ignoring case. */
	public String[] findNames(String pattern) {
		List<String> found = new ArrayList<String>();
		for (String name : names.values()) {
			if (Wildcards.matches(name, pattern)) {
				found.add(name);
			}
		}
		return found.toArray(new String[found.size()]);
	}

	public String[] matchNames(String pattern) {
		return findNames(pattern);
	}

	/** The columns a reader of the row selects ("*" for all). */
	public void setSelector(String selector) {
		this.selector = selector;
	}

	public String[] getColumnNames() {
		return getNames();
	}

	public boolean hasColumnMap() {
		return !names.isEmpty();
	}

	/** Lower-case name to the position of its value in getValues(). */
	public HashMap<String, Integer> getNameIndex() {
		HashMap<String, Integer> index = new HashMap<String, Integer>();
		int i = 0;
		for (String key : values.keySet()) {
			index.put(key, i++);
		}
		return index;
	}

	/** The first value of each name, in name order. */
	public Vector<String> getValues() {
		Vector<String> v = new Vector<String>();
		for (List<String> list : values.values()) {
			v.add(list.isEmpty() ? null : list.get(0));
		}
		return v;
	}

	public Formatter getFormatter() {
		return (column, ignoreCase) -> get(column.getColumnName());
	}

	public void copyFrom(AuthContext other) {
		for (String key : other.values.keySet()) {
			values.put(key, new ArrayList<String>(other.values.get(key)));
			names.put(key, other.names.get(key));
		}
	}
}
