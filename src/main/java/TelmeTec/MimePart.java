package TelmeTec;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * One part of a MIME message: its headers, and its body as data, a file or a stream. A decoded
 * part records where its body lies in the source (startOffset, dataLength). The content type,
 * boundary, disposition and name set here are written into the Content-Type and
 * Content-Disposition headers; parameters holds the other disposition parameters (MimeHeader).
 */
public class MimePart implements Cloneable
{
	public byte[] data = new byte[0];
	public long startOffset;
	public long dataLength;
	protected Vector parameters = new Vector();

	private Vector headers = new Vector();
	private final MimeMessage owner;
	private String contentType = "";
	private String boundary = "";
	private String disposition = "";
	private String name = "";
	private String filePath = "";
	private InputStream inputStream;
	/** Set once a setter has changed a field that the headers are built from. */
	private boolean changed;
	/** Set once the content type or boundary has been set, so the Content-Type header is rebuilt. */
	private boolean typeChanged;

	public MimePart()
	{
		this(false, null);
	}

	/** @param flag taken for the callers' signature; no behaviour depends on it. */
	public MimePart(boolean flag, MimeMessage owner)
	{
		this.owner = owner;
	}

	public String getBoundary() { return boundary; }
	public void setBoundary(String boundary) { this.boundary = boundary; changed = true; typeChanged = true; }
	public String getContentType() { return contentType; }
	public void setContentType(String contentType) { this.contentType = contentType; changed = true; typeChanged = true; }
	public void setName(String name) { this.name = name; changed = true; }
	public void setDisposition(String disposition) { this.disposition = disposition; changed = true; }
	public String getFilePath() { return filePath; }
	public void setFilePath(String filePath) { this.filePath = filePath; }
	public InputStream getInputStream() { return inputStream; }
	public void setInputStream(InputStream inputStream) { this.inputStream = inputStream; }

	/** The value used when setValue is given null. */
	protected String getDefaultValue()
	{
		return "";
	}

	/** Sets the body to the text as UTF-8. */
	public void setValue(String value)
	{
		data = (value != null ? value : getDefaultValue()).getBytes(StandardCharsets.UTF_8);
	}

	/** The body size: the file's length, the data's, or for a body not extracted yet its length in the source. */
	public int getSize()
	{
		if (filePath.length() > 0)
			return (int) new File(filePath).length();
		return data.length == 0 && dataLength > 0 ? (int) dataLength : data.length;
	}

	/** The Content-Transfer-Encoding: 1 quoted-printable, 2 base64, 0 any other. */
	public int getEncoding()
	{
		MimeHeader h = HeaderUtil.find(headers, "Content-Transfer-Encoding");
		String e = h == null ? "" : h.getValue().trim();
		return e.equalsIgnoreCase("quoted-printable") ? 1 : e.equalsIgnoreCase("base64") ? 2 : 0;
	}

	public String getContentTypeHeader()
	{
		MimeHeader h = HeaderUtil.find(getHeaders(), "Content-Type");
		return h == null ? "" : h.getValue();
	}

	/** The headers, with Content-Type and Content-Disposition brought up to date with the fields set. */
	public Vector getHeaders()
	{
		if (changed)
		{
			if (typeChanged && contentType.length() > 0)
			{
				boolean quote = owner == null || !owner.isDontQuoteBoundary();
				putHeader("Content-Type", contentType + (boundary.length() == 0 ? ""
						: "; boundary=" + (quote ? "\"" + boundary + "\"" : boundary)));
			}
			if (disposition.length() > 0)
			{
				StringBuilder d = new StringBuilder(disposition);
				if (name.length() > 0)
					d.append("; name=\"").append(name).append('"');
				for (int i = 0; i < parameters.size(); i++)
				{
					MimeHeader p = (MimeHeader) parameters.get(i);
					d.append("; ").append(p.getName()).append("=\"").append(p.getValue()).append('"');
				}
				putHeader("Content-Disposition", d.toString());
			}
		}
		return headers;
	}

	/**
	 * Takes the headers; when parse is set, the content type, disposition, name and other
	 * disposition parameters are read from them, and for the root part the boundary too.
	 */
	public void setHeaders(Vector v, boolean parse, boolean isRoot)
	{
		headers = v;
		changed = false;
		typeChanged = false;
		if (!parse)
			return;
		MimeHeader type = HeaderUtil.find(v, "Content-Type");
		contentType = type == null ? "" : parameterList(type.getValue(), null);
		if (isRoot)
			boundary = type == null ? "" : parameter(type.getValue(), "boundary");
		MimeHeader disp = HeaderUtil.find(v, "Content-Disposition");
		parameters = new Vector();
		disposition = disp == null ? "" : parameterList(disp.getValue(), parameters);
		name = "";
		for (int i = 0; i < parameters.size(); i++)
			if (((MimeHeader) parameters.get(i)).isNamed("name"))
				name = ((MimeHeader) parameters.remove(i)).getValue();
	}

	private void putHeader(String header, String value)
	{
		MimeHeader h = HeaderUtil.find(headers, header);
		if (h != null)
			h.setValue(value);
		else
			headers.add(new MimeHeader(header, value));
	}

	static String parameter(String value, String name)
	{
		Vector list = new Vector();
		parameterList(value, list);
		MimeHeader h = HeaderUtil.find(list, name);
		return h == null ? "" : h.getValue();
	}

	/** Splits "type; a=1; b=\"x;y\"" at the semicolons outside quotes; adds the parameters to list, returns the type. */
	static String parameterList(String value, Vector list)
	{
		Vector items = new Vector();
		StringBuilder item = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i <= value.length(); i++)
		{
			char c = i < value.length() ? value.charAt(i) : ';';
			if (c == '"')
				quoted = !quoted;
			else if (c == ';' && !quoted || i == value.length())
			{
				items.add(item.toString().trim());
				item.setLength(0);
			}
			else
				item.append(c);
		}
		for (int i = 1; list != null && i < items.size(); i++)
		{
			String p = (String) items.get(i);
			int eq = p.indexOf('=');
			if (eq > 0)
				list.add(new MimeHeader(p.substring(0, eq).trim(), p.substring(eq + 1).trim()));
		}
		return (String) items.get(0);
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		MimePart p = (MimePart) super.clone();
		p.headers = new Vector();
		for (int i = 0; i < headers.size(); i++)
			p.headers.add(new MimeHeader(((MimeHeader) headers.get(i)).getName(), ((MimeHeader) headers.get(i)).getValue()));
		p.parameters = (Vector) parameters.clone();
		return p;
	}
}
