package TelmeTec;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Maps metadata items to stored rows and back. Properties are stored as one text value:
 * name=value pairs joined by ';', each part escaped with '\'.
 */
public abstract class MetaDataTable
{
	public abstract ColumnDescriptor2[] getColumns();

	public abstract Vector toRow(Object item);

	public abstract Object readRow(RowReader reader) throws Exception;

	protected static int readInt(RowReader reader, String column, int def) throws Exception
	{
		return StringUtil.parseInt(reader.get(column), def);
	}

	protected static String readString(RowReader reader, String column, String def) throws Exception
	{
		String v = reader.get(column);
		return v == null ? def : v;
	}

	protected static boolean readBoolean(RowReader reader, String column, boolean def) throws Exception
	{
		return StringUtil.parseBoolean(reader.get(column), def);
	}

	protected static String encodeProperties(Hashtable props)
	{
		StringBuilder sb = new StringBuilder();
		if (props != null)
			for (Object o : props.entrySet())
			{
				Map.Entry e = (Map.Entry) o;
				sb.append(sb.length() > 0 ? ";" : "").append(escape(e.getKey())).append('=').append(escape(e.getValue()));
			}
		return sb.toString();
	}

	protected static Hashtable decodeProperties(String text)
	{
		Hashtable props = new Hashtable();
		if (text == null)
			return props;
		StringBuilder part = new StringBuilder();
		String key = null;
		for (int i = 0; i <= text.length(); i++)
		{
			char c = i < text.length() ? text.charAt(i) : ';';
			if (c == '\\' && i + 1 < text.length())
				part.append(text.charAt(++i));
			else if (c == '=' && key == null)
			{
				key = part.toString();
				part.setLength(0);
			}
			else if (c == ';')
			{
				if (key != null)
					props.put(key, part.toString());
				key = null;
				part.setLength(0);
			}
			else
				part.append(c);
		}
		return props;
	}

	private static String escape(Object o)
	{
		return String.valueOf(o).replace("\\", "\\\\").replace(";", "\\;").replace("=", "\\=");
	}
}
