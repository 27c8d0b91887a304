package TelmeTec;

import java.util.Locale;

/** The parser settings a connection keeps: its source, edition and locale. */
public class SqlParser
{
	private String source;
	private String edition;
	private Locale locale = Locale.getDefault();

	public void setSource(String source)
	{
		this.source = source;
	}

	public String getSource()
	{
		return source;
	}

	public String getEdition()
	{
		return edition;
	}

	public Locale getLocale()
	{
		return locale;
	}

	public void setLocale(Locale locale)
	{
		this.locale = locale;
	}
}
