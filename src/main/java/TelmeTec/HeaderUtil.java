package TelmeTec;

import java.util.Vector;

/** Parsing and lookup of MIME header lists. */
public class HeaderUtil
{
	/** Adds the headers of a header block to v; folded lines (starting with a space or tab) are unfolded. */
	public static void parseHeaders(Vector v, String block)
	{
		String[] lines = block.split("\r?\n");
		StringBuilder line = null;
		for (int i = 0; i <= lines.length; i++)
		{
			if (i < lines.length && line != null && lines[i].length() > 0 && (lines[i].charAt(0) == ' ' || lines[i].charAt(0) == '\t'))
			{
				line.append(lines[i]);
				continue;
			}
			if (line != null)
			{
				int colon = line.indexOf(":");
				if (colon > 0)
					v.add(new MimeHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
			}
			line = i < lines.length ? new StringBuilder(lines[i]) : null;
		}
	}

	public static boolean containsHeader(Vector v, String name)
	{
		return find(v, name) != null;
	}

	static MimeHeader find(Vector v, String name)
	{
		for (int i = 0; i < v.size(); i++)
			if (((MimeHeader) v.get(i)).isNamed(name))
				return (MimeHeader) v.get(i);
		return null;
	}
}
