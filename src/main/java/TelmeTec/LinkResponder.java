package TelmeTec;

/**
 * Reads a $links reply (uri elements in XML, "uri"/"url" members in JSON) and writes one row with
 * "url" per link.
 */
public class LinkResponder implements ResponseHandler, MetadataListener, ODataMetadataHandler {
	private MetadataWriter params;
	private boolean json = false;
	private StringBuilder data = new StringBuilder();
	private StringBuilder text = new StringBuilder();
	private java.util.Vector<String> links = new java.util.Vector<String>();

	public LinkResponder(MetadataWriter params) {
		this.params = params;
	}

	@Override
	public void setContentType(String contentType) {
		json = contentType != null && contentType.toLowerCase().contains("json");
	}

	@Override
	public void setCharset(String charset) {
	}

	@Override
	public void onRootName(String version) {
	}

	@Override
	public boolean isFinished() {
		return false;
	}

	@Override
	public void setRawValue(String body) {
		data.append(body);
	}

	@Override
	public void finish() throws ODataException {
		if (json)
			new JsonStreamReader(this, this).parse(data.toString());
		else
			new PropertyList(this, this).parse(data.toString());
		for (String link : links) {
			params.setProperty("url", link);
			params.flush();
		}
	}

	@Override
	public void onStartElement(String namespace, String name, String qname, boolean hasChildren) {
		text.setLength(0);
	}

	@Override
	public void onEndElement(String namespace, String name, String qname, boolean hasChildren) {
		if (name.equals("uri"))
			links.add(StringUtil.unescapeXml(text.toString().trim()));
	}

	@Override
	public void onJsonName(String name) {
		text.setLength(0);
	}

	@Override
	public void onJsonEndName(String name) {
		if (name.equals("uri") || name.equals("url") || name.equals("@odata.id"))
			links.add(StringUtil.unquote(StringUtil.unescapeJson(text.toString())));
	}

	@Override
	public void fetchTableFeed(String content) {
		text.append(content);
	}
}
