package TelmeTec;

/**
 * A request to read ("Name") or set ("Name=Value") one property of a client.
 */
public class ProtocolProperty
{
	private final String name;
	private final String value;

	public ProtocolProperty(String setting)
	{
		int eq = setting.indexOf('=');
		name = (eq < 0 ? setting : setting.substring(0, eq)).trim();
		value = eq < 0 ? null : setting.substring(eq + 1).trim();
	}

	public boolean isProperty(String propertyName)
	{
		return name.equalsIgnoreCase(propertyName);
	}

	public boolean isGet()
	{
		return value == null;
	}

	public String getStringValue()
	{
		return value;
	}

	public boolean getBooleanValue()
	{
		return StringUtil.parseBoolean(value, false);
	}

	public int getIntValue()
	{
		return StringUtil.parseInt(value, 0);
	}
}
