package TelmeTec;

/**
 * One configuration request: "Name" reads a setting, "Name=Value" sets it, and "Name[i]" reads
 * entry i of an indexed setting. The several spellings of each accessor are the ones callers use.
 */
public class ConfigOption
{
	private final String name;
	private final String value;
	private final int index;

	public ConfigOption(String setting)
	{
		int eq = setting.indexOf('=');
		String n = eq < 0 ? setting : setting.substring(0, eq);
		value = eq < 0 ? null : setting.substring(eq + 1);
		int open = n.indexOf('['), close = n.lastIndexOf(']');
		index = open >= 0 && close > open ? Integer.parseInt(n.substring(open + 1, close).trim()) : -1;
		name = (open >= 0 ? n.substring(0, open) : n).trim();
	}

	public String getName() { return name; }
	public int getIndex() { return index; }

	public boolean matches(String s) { return name.equalsIgnoreCase(s); }
	public boolean is(String s) { return matches(s); }
	public boolean hasName(String s) { return matches(s); }
	public boolean nameIs(String s) { return matches(s); }
	public boolean isNamed(String s) { return matches(s); }
	public boolean isName(String s) { return matches(s); }

	/** True when the option reads the setting (no "=value" part). */
	public boolean isGet() { return value == null; }
	public boolean isQuery() { return isGet(); }
	public boolean isRead() { return isGet(); }

	public String getValue() { return value == null ? "" : value; }
	public String getRawValue() { return getValue(); }
	public String getStringValue() { return getValue(); }
	public String stringValue() { return getValue(); }
	public String getString() { return getValue(); }
	public Object getObjectValue() { return value; }

	public boolean getBooleanValue()
	{
		String v = getValue().trim();
		return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on") || v.equals("1");
	}
	public boolean booleanValue() { return getBooleanValue(); }
	public boolean getBoolean() { return getBooleanValue(); }

	public int getIntValue() { return Integer.parseInt(getValue().trim()); }
	public int intValue() { return getIntValue(); }
	public int getInt() { return getIntValue(); }
}
