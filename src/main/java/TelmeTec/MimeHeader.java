package TelmeTec;

/** One header of a MIME part. */
public class MimeHeader
{
	private final String name;
	private String value;

	public MimeHeader(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName() { return name; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }

	/** The name compared without regard to case, as header names are. */
	public boolean isNamed(String name)
	{
		return this.name.equalsIgnoreCase(name);
	}
}
