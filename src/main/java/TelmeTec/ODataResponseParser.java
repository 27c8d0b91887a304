/*
 * Turns an OData response, read either as XML or as JSON, into a list of entry records, or in
 * metadata mode into a list of property names and types. The two stream readers call back into
 * this object with start and end events for elements or JSON names and with text content. Those
 * callbacks keep a slash-separated path, gather text in value, and write fields into currentEntry;
 * currentEntry is moved to entries when the next entry begins or in finish. The path, entry,
 * properties and collection state is shared between callbacks, so events must arrive in document
 * order. finish then raises any gathered error or commits every record to params.
 */
package TelmeTec;

import java.util.Vector;

public class ODataResponseParser extends ODataService implements MetadataListener, ResponseHandler, ODataMetadataHandler
{
    /**
     * Pattern that formatDateTime2 uses to render JSON "/Date(...)/" values.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:sszzz";

    PropertyList xmlReader = null;
    JsonStreamReader jsonReader = null;
    /**
     * Text gathered for the current element or JSON name; writeProperty always clears it after
     * use.
     */
    private String value = "";
    /**
     * Path of the element or JSON container whose children are entries, such as "/feed/entry" or
     * "/json/value".
     */
    private String entryPath = "";
    private String path = "";
    /**
     * Path whose children are entry properties; for XML it is set only once, from the first entry
     * seen.
     */
    private String propsPath = "";
    private String edmType = "";
    private String linkTitle = "";
    private String lastJsonName = "";
    /**
     * The "null" attribute of the latest start element; writeProperty skips the value when it
     * reads "true", in any case.
     */
    private String nullFlag = "";
    /**
     * Key predicate built as tableHref + "(" + name=value pairs; a ")" is added just before it is
     * written as the entry id.
     */
    private String keyPredicate = "";
    private String tableHref = "";
    private String errorText = "";
    private String[] expandPaths = new String[0];
    /**
     * Path of the collection property being gathered; while it is set, value is not reset at child
     * starts, so the items pile up in value.
     */
    private String collectionPath = "";
    private String nextLink = "";
    /**
     * Raw text of an expanded inline feed or entry, rebuilt piece by piece and stored as a single
     * field when the inline part closes.
     */
    private StringBuffer inlineBuffer = new StringBuffer();
    private Exception error = null;
    private boolean inProperties = false;
    private boolean entryPending = false;
    private boolean inInline = false;
    private boolean afterJsonName = false;
    /**
     * -1 means no count was seen; any other value is copied onto every committed entry as
     * odata:count.
     */
    private int count = -1;
    /**
     * Names of the enclosing inline JSON objects, so that onJsonEndName knows which closing name
     * must write a "}".
     */
    private Vector<String> jsonNameStack = new Vector<String>();
    private Vector<String> keyNames = new Vector<String>();
    private Vector<String> keyTypes = new Vector<String>();
    private Vector<String> collectionNames = new Vector<String>();
    private boolean metadataMode = false;
    private Vector<String> propertyNames = new Vector<String>();
    private Vector<String> propertyTypes = new Vector<String>();
    public boolean ignoreRoot = false;
    public boolean ignoreRootJson = false;
    public String format2 = "";
    private Vector<AuthContext> entries = new Vector<AuthContext>();
    private AuthContext currentEntry = null;
    /**
     * Nesting depth inside the properties element, -1 outside it; keyPath joins the nested names
     * with "_".
     */
    private int depth = -1;
    private String keyPath = "";

    public ODataResponseParser(ConnectorContext params) throws ODataException
    {
        this.params = params;
        // The first entry is created up front, so fields can be written before any entry start has
        // been seen.
        this.currentEntry = this.params.createEntry();
        tableHref = params.getParam("tablehref");
        // A trailing slash is dropped so the key predicate reads "base(ID=1)" and not
        // "base/(ID=1)".
        if  (!StringUtil.isBlank(tableHref) && tableHref.endsWith("/"))
            tableHref = tableHref.substring(0, tableHref.length() - 1);
        xmlReader = new PropertyList(this, this);
        xmlReader. setNamespaceAware(false);
        xmlReader. setValidating(false);
        xmlReader. setCoalescing(false);
        jsonReader = new JsonStreamReader(this, this);
        jsonReader. setLenient(false);
        jsonReader. setSkipNulls(false);
    }


    public void fetchService(boolean fetch)
    {
        // When true, finish reports property names and types instead of entries, and writeProperty
        // records names in place of values.
        metadataMode = fetch;
    }


    @Override
	public void onRootName(String qname) throws ODataException
    {
        // The root element or JSON name is handed to the inherited setVersion.
        setVersion(qname);
    }


    @Override
	public void setContentRoot(String rootName)
    {
        xmlReader. setRootName(rootName);
        jsonReader. setRootName(rootName);
    }


    @Override
	public void setContentType(String contentType)
    {
        // Any content type that contains "json", in any case, selects JSON; anything else, a blank
        // type included, selects XML. A preset format2 is kept. format2 decides whether
        // collections are built as a JSON array or as an XML element list.
        if (!StringUtil.isBlank(contentType) && contentType.toLowerCase().contains("json"))
        {
            format = "JSON";
            if (format2. equals(""))
                format2 = "json";
            // Key and expand options are read only for JSON, so for XML keyNames and expandPaths
            // stay empty.
            parseOptions();
        }
        else
        {
            format = "XML";
            if (format2. equals(""))
                format2 = "xml";
        }
    }


    @Override
	public void setRawValue(String text)
    {
        // format, set by setContentType, picks which reader gets the raw text.
        if (format. equals("JSON"))
            jsonReader. setRawValue(text);
        else
            xmlReader. setRawValue(text);
    }


    public Exception getError()
    {
        return error;
    }


    @Override
	public boolean isFinished()
    {
        // Always reports unfinished.
        return false;
    }


    @Override
	public void finish() throws ODataException
    {
        // In both formats the last entry has no following entry start to flush it, so it is
        // flushed here.
        int i = 0;
        if (format. toUpperCase(). equals("XML"))
        {
            if (entryPending && !metadataMode)
                flushEntry();
        }
        else if (format. equals("JSON") && entryPending && !metadataMode)
        {
            // Closes the open key predicate, e.g. "Products(ID=1" becomes "Products(ID=1)", and
            // stores it as the entry id.
            if (!StringUtil.isBlank(keyPredicate))
            {
                keyPredicate = (keyPredicate + ")");
                writeField("entry", "id", keyPredicate);
                keyPredicate = "";
            }
            flushEntry();
        }
        // Server error text comes first; next an ODataException is rethrown as it is; any other
        // exception is wrapped with its stack trace under code "500".
        if (error != null)
        {
            if (!StringUtil.isBlank(errorText))
                throw new ODataException("500", errorText);
            else if (error instanceof ODataException)
                throw (ODataException)error;
            else
                throw new ODataException("500", StringUtil.stackTraceText(error));
        }
        if (metadataMode)
        {
            // All properties are added and then committed once; property_iskey is always "false"
            // here.
            for (i = 0; i < propertyNames.size(); i++)
            {
                params.addProperty("property_name#", (String)(propertyNames.get(i)));
                params.addProperty("property_type#", (String)(propertyTypes.get(i)));
                params.addProperty("property_iskey#", "false");
            }
            params.commit();
        }
        else
        {
            // Each collected entry is copied into a fresh record from params and committed on its
            // own.
            for (i = 0; i < entries.size(); i++)
            {
                AuthContext entry2 = params.nextEntry();
                entry2.copyFrom(entries.elementAt(i));
                if (count >= 0)
                    entry2.setField("odata:count", "" + count);
                params.commit();
            }
        }
    }


    private void parseOptions()
    {
        try
        {
            if (!StringUtil.isBlank(params.getParam("keynames")))
            {
                // Key names and types are paired by position; if the two comma lists differ in
                // length, none are used.
                String[] transkeyNames  = StringUtil.split(params.getParam("keynames"), ',');
                String[] transkeyTypes = StringUtil.split(params.getParam("keytypes"), ',');
                if (transkeyNames. length == transkeyTypes. length)
                    for (int n = 0; n < transkeyNames. length; n++)
                    {
                        keyNames.add(transkeyNames[n]);
                        keyTypes.add(transkeyTypes[n]);
                    }
            }
            String expand = "";
            if (!StringUtil.isBlank(params.getParam("expand")))
            {
                expand = params.getParam("expand");
                // drop the parenthesized options of each expanded navigation property
                while ((expand.indexOf('(')) > 0)
                {
                    String front = expand.substring(0, expand.indexOf('('));
                    String back = "";
                    if (expand.indexOf(')') > expand.indexOf('(') && expand.indexOf(')') < expand.length() - 1)
                        back = expand.substring(expand.indexOf(')') + 1, expand.length());
                    expand = front + back;
                }
                expandPaths = StringUtil.split(expand, ',');
            }
            else
                expandPaths = new String[0];
        }
        catch (ODataException ex)
        {
            // A failure reading the options is kept and surfaces in finish.
            error = ex;
        }
    }


    /**
     * The handler callbacks here are accepted and ignored.
     */
    @Override
	public void validateUrl(String url) {
	}

	@Override
	public void urlEncode(String value) {
	}

	@Override
	public void urlDecode(String query) {
	}

	@Override
	public void extractErrorMessage(String path, String content) {
	}

	@Override
	public void setCharset(String charset) {
	}

	public void onFlags(String name, boolean[] flags) {
	}


    // ***** EVENTS
    @Override
	public void onDoctype(String docType)
    {
    }


    @Override
	public void onNamespace(String name, String namespace)
    {
    }


    @Override
	public void onAttributeList(String qname, String[] filter)
    {
    }


    @Override
	public void onEntityRef(int code, String entityName)
    {
    }


    @Override
	public void onStartElement(String namespace, String name, String qname, boolean hasChildren)
    {
        // Inside properties, keyPath holds the property name, and nested names are joined with
        // "_"; Address then City gives "Address_City".
        if (inProperties)
        {
            path = (path + "/" + stripPrefix(qname));
            depth++;
            if (depth > 0)
                keyPath= (keyPath + "_" + stripPrefix(qname));
            else
                keyPath = stripPrefix(qname);
        }
        else
            path = (path + "/" + stripPrefix(qname));
        // An error message element sets a placeholder error; from then on fetchTableFeed gathers
        // only error text.
        if ((path. equals("/error/message") || path. equals("/error/innererror/message") || path. equals("/entry/content/properties/error/message") || path. equals("/entry/content/properties/error/innererror/message") || path. equals("/feed/error/message") || path. equals("/feed/error/innererror/message")) && error == null)
            error = new Exception();
        // Outside a collection, each new element starts with an empty value.
        if (collectionPath. equals(""))
            value = "";
        String rel = xmlReader. getAttribute("rel");
        String link = xmlReader. getAttribute("href");
        // Only a feed-level link with rel="next" and an href sets the next-page link.
        if (path. equals("/feed/link") && !StringUtil.isBlank(rel) && rel. equals("next") && !StringUtil.isBlank(link))
            nextLink = StringUtil.unescape(link);
        else if (path. equals("/feed/entry") || path. equals("/entry") || path. equals("/inline/feed/entry") || path. equals("/inline/entry"))
        {
            entryPath = path;
            // Reaching a new entry start flushes the previous pending entry, so an entry is stored
            // only once the next one begins or at finish.
            if (entryPending)
            {
                flushEntry();
                entryPending = false;
            }
            writeField("entry", "entry@etag", xmlReader. getAttribute("etag"));
        }
        if (!StringUtil.isBlank(entryPath)){
            // The link title later names the Inline field; the m:inline start switches capture on.
            if (path. equals(entryPath + "/link"))
                linkTitle = xmlReader. getAttribute("title");
            else if (path. equals(entryPath + "/link/inline"))
                inInline = true;
            // Once capture is on, every start tag, m:inline included, is copied into inlineBuffer.
            if (inInline)
                appendStartTag(qname);
            if (propsPath. equals("") && (path. equals(entryPath + "/content/properties") || path. equals(entryPath + "/properties")))
                propsPath = path;
            // Reaching the properties element enters properties mode; any other element inside it
            // takes its Edm type from its "type" attribute, or Edm.String when there is none.
            if (path. equals(propsPath))
                inProperties = true;
            else if (inProperties && !qname. equals("m:properties"))
            {
                String type = xmlReader. getAttribute("type");
                if (!StringUtil.isBlank(type))
                    setCollectionType(qname, type);
                else
                    edmType = "Edm.String";
            }
            // A collection opens as "[" for JSON, or as an element like <d:Tags
            // m:type="#Collection(Edm.String)"> for XML.
            if (collectionNames. contains(qname))
            {
                collectionPath = path;
                if (format2. equals("json"))
                    value = (value + "[");
                else
                    value = (value + "<d:" + stripPrefix(qname) + " m:type=\"#Collection(" + edmType + ")\">" + "\r\n");
            }
        }
        nullFlag = xmlReader. getAttribute("null");
    }


    @Override
	public void onEndElement(String namespace, String name, String qname, boolean hasChildren)
    {
        String fieldName = stripPrefix(qname);
        // Closing the collection element writes the whole collection under its qname; any other
        // property is written under keyPath, unless it is null or inside a collection.
        if (inProperties && !qname. equals("m:properties"))
            if (!StringUtil.isBlank(collectionPath) && path. equals(collectionPath))
            {
                collectionPath = "";
                writeProperty(qname);
            }
            else if (!hasNullProperty(xmlReader) && collectionPath. equals(""))
                writeProperty(keyPath);
        // Drops the last path segment, so checks below see the parent path.
        path = path.substring(0, path.lastIndexOf('/'));
        // A direct child of the entry element, such as title, is stored as an entry field under
        // its local name.
        if (path. equals("/feed/entry") || path. equals("/entry") || path. equals("/inline/feed/entry") || path. equals("/inline/entry"))
            writeField("entry", qname, value);
        else if (qname. equalsIgnoreCase("m:count"))
            count = Integer.parseInt(value);
        else if ((path. equals("/feed") || path. equals("") || path. equals("/inline/feed") || path. equals("/inline")) && fieldName. equals("entry"))
            entryPending = true;
        if (inProperties)
        {
            // Nested depth pops one "_" segment; at the top level keyPath is cleared. The
            // properties element itself never raised depth, so closing it does not lower depth.
            if (depth > 0)
                keyPath = keyPath.substring(0, keyPath.lastIndexOf('_'));
            else
                keyPath= "";
            if (qname. equals("m:properties"))
                inProperties = false;
            else
                depth--;
        }
        if (inInline)
        {
            inlineBuffer. append("</" + qname + ">");
            // Closing m:inline stores the captured markup in an odata field named from "Inline"
            // and the link title, then resets capture.
            if (qname. equals("m:inline"))
            {
                writeField("", "Inline" + stripPrefix(linkTitle), inlineBuffer. toString());
                linkTitle = "";
                inlineBuffer. setLength(0);
                inInline = false;
            }
        }
    }


	public void onSkipped(int code, String content)
    {
    }


	public void onUnparsed(String name, int code, String content)
    {
    }


	public void onExternal(String qname, String name, String type, String value, String namespace, boolean hasChildren)
    {
    }


	public void onNotation(int code, String content)
    {
    }


	public void onIndexed(String targetName, int code, String content)
    {
    }


	public void onProcessing(String targetName, String targetContent)
    {
    }


    @Override
	public void onJsonName(String name)
    {
        // Slashes in a JSON name become "_" so they don't add path levels; "a/b" gives "/a_b".
        if (name.indexOf('/')==-1)
            path += ("/" + name);
        else
            path += ("/" + name.replace('/', '_'));
        if ((path. equals("/json/odata.error") || path. equals("/json/error")) && error == null)
            error = new Exception();
        String propertyName = currentPropertyName();
        // value is reset for each name unless the current property is a collection whose items are
        // still being gathered.
        if (!collectionNames. contains(propertyName))
            value = "";
        if (path. equals("/json/d/results") || path. equals("/json/d") || path. equals("/json/value"))
            entryPath = path;
        else if ((ignoreRoot || ignoreRootJson) && path. equals("/json") && entryPath. length() < path. length())
        {
            entryPath = "/";
            propsPath = "/json";
        }
        else if (!entryPath. equals("") && path.lastIndexOf('/') == entryPath.length())
        {
            if ((ignoreRoot || ignoreRootJson) && path.startsWith(entryPath))
                propsPath = entryPath;
            else
                propsPath = path;
            // An unnamed array element that follows a pending entry closes that entry: the key
            // predicate is ended, stored as its id, and the entry is flushed.
            if (entryPending && name. equals(""))
            {
                if (!StringUtil.isBlank(keyPredicate))
                {
                    keyPredicate = (keyPredicate + ")");
                    writeField("entry", "id", keyPredicate);
                    keyPredicate = "";
                }
                flushEntry();
                entryPending = false;
            }
        }
        else if (collectionNames. contains(name) && collectionPath. equals(""))
        {
            collectionPath = path;
            if (format2. equals("json"))
                value = (value + "[");
            else
                value = (value + "<d:" + name + " m:type=\"#Collection(" + edmType + ")\">" + "\r\n");
        }
        else if (path. equals(propsPath + "/" + name) && !StringUtil.isBlank(name))
        {
            if (isExpandPath(name))
            {
                inlineBuffer. append("{\r\n" + "\"d\" : [\r\n");
                inInline = true;
                linkTitle = name;
            }
        }
        else if (inInline)
        {
            // Inside inline capture, an unnamed element opens an object; a name that follows
            // another name opens a nested object and pushes the outer name.
            if (name. equals(""))
            {
                inlineBuffer. append("{\r\n");
                afterJsonName = false;
            }
            else if (!StringUtil.isBlank(lastJsonName) && afterJsonName)
            {
                inlineBuffer. append("{\r\n" + "\"" + name + "\": ");
                jsonNameStack. insertElementAt(lastJsonName, jsonNameStack. size());
                lastJsonName = name;
            }
            else
            {
                // When the first inline name is "results", the wrapper is rewritten to {"d" : {
                // "results": [.
                if (name. equals("results") && inlineBuffer. toString(). equals("{\r\n" + "\"d\" : [\r\n"))
                {
                    inlineBuffer. setLength(0);
                    inlineBuffer. append("{\r\n" + "\"d\" : " + "{ \"results\": [\r\n");
                }
                else
                {
                    // The bare wrapper "{\r\n\"d\" : [\r\n" is exactly 12 characters; if any other
                    // name comes first, the array wrapper is turned into an object wrapper.
                    if (inlineBuffer. length() == 12 && inlineBuffer. toString(). equals("{\r\n" + "\"d\" : [\r\n"))
                    {
                        inlineBuffer. setLength(0);
                        inlineBuffer. append("{\r\n" + "\"d\" : " + "{\r\n");
                    }
                    inlineBuffer. append("\"" + name + "\": ");
                }
                lastJsonName = name;
                afterJsonName = true;
            }
        }
    }


    @Override
	public void onJsonEndName(String name)
    {
        // Once a name closes, the next name is no longer nested directly under it.
        afterJsonName = false;
        String propertyName = currentPropertyName();
        // Surrounding quotes are stripped from scalar values; collection text is left as built.
        if (!StringUtil.isBlank(value) && !collectionNames. contains(propertyName))
            value = unquote2(value);
        if (path. equals("/json/d/__next") || path. equals("/json/odata.nextLink") || path. equals("/json/@odata.nextLink"))
        {
            // A relative next link is prefixed with the inherited serviceUrl, so
            // "Products?$skip=20" becomes serviceUrl + "Products?$skip=20".
            if (!(value.toLowerCase().startsWith("http")))
                value = serviceUrl + value;
            nextLink = value;
        }
        else if (path. equals("/json/d/__count") || path. equals("/json/@odata.count"))
            count = Integer.parseInt(value);
        // Only the first id source seen for an entry is kept.
        if (path. equals(propsPath + "/__metadata/uri") || path. equals(propsPath + "/__metadata/id") || path. equals(propsPath + "/@odata.id"))
        {
            if (!hasEntryId())
                writeField("entry", "id", value);
        }
        else if (path. equals(propsPath + "/__metadata/etag") || path. equals("/json/d/@odata.etag") || path. equals(propsPath + "/@odata.etag"))
            writeField("entry", "entry@etag", value);
        else if (!propsPath. equals("") && !name. equals("") && path.substring(0, path.lastIndexOf('/')). startsWith(propsPath) && !StringUtil.isBlank(value) && !value. equals("null") && !value. equals("[]") && !name. endsWith("@odata.type"))
        {
            flushPendingProperty();
            entryPending = true;
        }
        if (inInline)
        {
            // A trailing comma is dropped before closing, so the rebuilt JSON doesn't end with
            // ",}".
            if (inlineBuffer. length() == inlineBuffer. lastIndexOf(",") + 1)
            {
                inlineBuffer. setLength(inlineBuffer. length() - 1);
                inlineBuffer. append("\r\n");
            }
            if (name. equals(""))
                inlineBuffer. append("},");
            else if (jsonNameStack. size() > 0 && name. equals((String)jsonNameStack. lastElement()))
            {
                jsonNameStack. removeElementAt(jsonNameStack. size() - 1);
                inlineBuffer. append("},");
            }
            else if (name. equals(linkTitle) && path. equals(propsPath + "/" + name))
            {
                if (inlineBuffer. toString(). startsWith("{\r\n" + "\"d\" : " + "{ \"results\": [\r\n"))
                {
                    inlineBuffer. append("]\r\n" + "}");
                    inlineBuffer. append("\r\n" + "}");
                }
                else if (inlineBuffer. toString(). startsWith("{\r\n" + "\"d\" : [\r\n"))
                    inlineBuffer. append("]\r\n" + "}");
                else
                    inlineBuffer. append("}\r\n" + "}");
                writeField("", "Inline" + linkTitle, inlineBuffer. toString());
                linkTitle = "";
                inlineBuffer. setLength(0);
                inInline = false;
            }
            else
                inlineBuffer. append(",");
        }
        // && binds tighter than ||, so value and collectionPath are cleared when a non-collection
        // path ends at collectionPath, or whenever the name equals the current property name.
        if (!collectionNames. contains(propertyName) && path. equals(collectionPath) || name. equals(propertyName))
        {
            value = "";
            collectionPath = "";
        }
        path = path.substring(0, path.lastIndexOf('/'));
    }


    @Override
	public void fetchTableFeed(String content)
    {
		try
		{
			// While no error is set, text goes to the inline buffer, a collection or value; after
			// an error, only text at known error-message paths is kept.
			if (error == null)
			{
				if (inInline)
					inlineBuffer.append(content);
				else if (value != null)
				{
					if (format. equals("JSON"))
					{
						String propertyName = currentPropertyName();
						if (collectionNames.contains(propertyName))
						{
							if (!content.equals("null"))
							{
								if (format2.equals("json"))
								{
									// value.length() > 1 means an item already follows "[", so "["
									// plus 1 gives "[1", then "[1,2".
									if (value.length() > 1)
										value = (value + ",");
									value = (value + content);
								}
								else
								{
									// For XML output each item is unescaped, unquoted, converted
									// from /Date(...)/ if needed, and wrapped in an XML-escaped
									// m:element.
									content = StringUtil.unescapeJson(content);
									String unquoted = unquote(content);
									if (unquoted.startsWith("/Date(") && unquoted.endsWith(")/"))
										unquoted =  formatDateTime2(unquoted);
									value = (value + "  <m:element>" + StringUtil.escapeXml(unquoted) + "</m:element>" + "\r\n");
								}
							}
						}
						else
						{
							content = StringUtil.unescapeJson(content);
							content = unquote(content);
							if (content. startsWith("/Date(") && content. endsWith(")/"))
								content =  formatDateTime2(content);
							value = (value + content);
							// An @odata.type annotation records the type, and possibly a
							// collection name, for the property that follows.
							if (propertyName. endsWith("@odata.type"))
								setCollectionType(propertyName, content);
						}
					}
					else if (!StringUtil.isBlank(collectionPath))
					{
						// Only collection children are kept; for a Tags collection with element
						// children the property name is "Tags_element".
						if (currentPropertyName().endsWith("_element"))
							if (format2.equals("json"))
							{
								content = StringUtil.unescape(content);
								if (value.length() > 1)
									value = (value + ",");
                                value = (value + StringUtil.quoteJson(content));
							}
							else
								value = (value + "  <m:element>" + content + "</m:element>" + "\r\n");
					}
					else
						value = (value + StringUtil.unescape(content));
				}
			}
			else if ((path. equals("/json/odata.error/message/value") || path. equals("/json/odata.error/innererror/value") || path. equals("/json/error/message") || path. equals("/json/error/innererror/value") || path. equals("/json/odata.error/innererror/message") || path. equals("/error/message") || path. equals("/error/innererror/message") || path. equals("/entry/content/properties/error/message") || path. equals("/entry/content/properties/error/innererror/message") || path. equals("/feed/error/message") || path. equals("/feed/error/innererror/message")) && !StringUtil.isBlank(content))
				if (format. equals("JSON"))
				{
					errorText = errorText + unquote2(StringUtil.unescapeJson(content)) + "\r\n";
					error = new Exception();
				}
				else
				{
					errorText = errorText + StringUtil.unescape(content) + "\r\n";
					error = new Exception();
				}
		}
		catch (Exception e)
		{
			value = "";
			error = e;
		}
    }


    // ***** WRITE CONTEXT METHODS
    private void writeField(String objName, String fieldName, String fieldValue)
    {
        try
        {
            // Nothing is written once an error is set; the key is "obj:name#", and a blank object
            // name becomes "odata".
            if (error == null)
            {
                fieldName = StringUtil.decapitalize(stripPrefix(fieldName));
                if (StringUtil.isBlank(objName))
                    objName = "odata";
                currentEntry.setField(objName + ":" + fieldName + "#", fieldValue);
            }
        }
        catch (Exception e)
        {
            error = e;
        }
    }


    private boolean hasEntryId()
    {
        // Asks currentEntry how many entry:id values it holds; an exception counts as no id.
        boolean r = false;
        try
        {
            if (currentEntry.countOf("entry:id") > 0)
                r = true;
        }
        catch (Exception e)
        {
        }
        return r;
    }


    private void flushEntry()
    {
        try
        {
            if (error == null)
            {
                // Each entry flushed after a next link is known is tagged with it as
                // meta:nextpage.
                if (!StringUtil.isBlank(nextLink))
                    writeField("meta", "nextpage", nextLink);
                entries.add(currentEntry);
                currentEntry = params.createEntry();
            }
        }
        catch (Exception e)
        {
            error = e;
        }
    }


    private void flushPendingProperty()
    {
        writeProperty("");
    }


    /**
     * With a blank name, the property name is derived from the current path.
     */
    private void writeProperty(String propertyName)
    {
        if (metadataMode)
        {
            // Metadata mode records the name and its type (Edm.String when unset) and writes no
            // value.
            if (propertyName.equals(""))
                propertyName = currentPropertyName();
            propertyNames.add(propertyName);
            propertyTypes.add(StringUtil.isBlank(edmType) ? "Edm.String" : edmType);
            edmType = "";
        }
        else
        {
            // Null-flagged or blank values are not written, but value is still cleared at the end.
            if (!nullFlag.toLowerCase().equals("true") && !StringUtil.isBlank(value))
            {
                if (propertyName.equals(""))
                    propertyName = currentPropertyName();
                String temp = this.value;
                // A collection is closed here: JSON adds "]" and turns "[]" into null; XML adds
                // the end tag and turns a list with no m:element into null.
                if (collectionNames.contains(propertyName))
                                        	if (format2.equals("json"))
                                        	{
                                        		temp =  temp + "]";
                                        		if (temp.equals("[]"))
                                                                        			temp = null;
                                        	}
                                        	else
                                        	{
                                        		temp = temp + "</d:" + stripPrefix(propertyName) + ">";
                                        		if (temp.indexOf("<m:element>") == -1)
                                                                        			temp = null;
                                        	}
                                        else if (edmType. equals("Edm.DateTime") || edmType. equals("Edm.DateTimeOffset"))
                                        {
                                        	// If parsing fails, the ODataException is kept and the
                                        	// raw text is stored as it is.
                                        	try
                                        	{
                                        		temp = formatDateTime(this.value);
                                        	}
                                        	catch (Exception e)
                                        	{
                                        		error = new ODataException("datetime", "Unable to determine the DateTime value of " + propertyName + ". The value returned was: " + this.value);
                                        	}
                                        }
                writeField("properties", propertyName, temp);
                // The type is reset so the next property must set its own.
                edmType = "";
                // A key value becomes an OData literal by its type: Int64 42 becomes "42l", and a
                // String is wrapped in single quotes after escapeSql. Int32, Int16, Boolean and
                // unlisted types are left as they are.
                if (keyNames.contains(propertyName))
                {
                   	String keyType = keyTypes.elementAt(keyNames.indexOf(propertyName));
                   	                	if (keyType.equals("Edm.Int32") || keyType.equals("Edm.Int16") || keyType.equals("Edm.Boolean"))
                   	                		;
                   	                	else if (keyType.equals("Edm.Int64"))
                   	                		this.value = (StringUtil.escapeSql(this.value) + "l");
                   	                	else if (keyType.equals("Edm.Decimal"))
                   	                		this.value = (StringUtil.escapeSql(this.value) + "m");
                   	                	else if (keyType.equals("Edm.Double"))
                   	                		this.value = (StringUtil.escapeSql(this.value) + "d");
                   	                	else if (keyType.equals("Edm.Single") || keyType.equals("Edm.Float"))
                   	                		this.value = (StringUtil.escapeSql(this.value) + "f");
                   	                	else if (keyType.equals("Edm.Binary"))
                   	                		this.value = ("X'" + StringUtil.escapeSql(this.value) + "'");
                   	                	else if (keyType.equals("Edm.Guid"))
                   	                		this.value = ("guid'" + StringUtil.escapeSql(this.value) + "'");
                   	                	else if (keyType.equals("Edm.DateTime"))
                   	                		this.value = ("datetime'" + StringUtil.escapeSql(this.value) + "'");
                   	                	else if (keyType.equals("Edm.Time"))
                   	                		this.value = ("time'" + StringUtil.escapeSql(this.value) + "'");
                   	                	else if (keyType.equals("Edm.DateTimeOffset"))
                   	                		this.value = ("datetimeoffset'" + StringUtil.escapeSql(this.value) + "'");
                   	                	else if (keyType.startsWith("Edm.Geography"))
                   	                		this.value = ("geography'" + StringUtil.escapeSql(this.value) + "'");
                   	                	else if (keyType.equals("Edm.String"))
                   	                		this.value = ("'" + StringUtil.escapeSql(this.value) + "'");
                   	// The first key starts the predicate with tableHref and later keys add
                   	// ",name=value"; keys OrderID 1 and Line 'a' give "Orders(OrderID=1,Line='a'".
                   	if (keyPredicate. equals(""))
                   	{
                   		keyPredicate = tableHref;
                   		keyPredicate = (keyPredicate + "(" + StringUtil.escapeSql(propertyName) + "=" + value);
                   	}
                   	else
                   		keyPredicate = (keyPredicate + "," + StringUtil.escapeSql(propertyName) + "=" + value);
                }
            }
        }
        this.value = "";
    }


    private void appendStartTag(String qname)
    {
        inlineBuffer. append("<" + qname);
        // Attribute values are appended as the reader returns them.
        for (int i = 0; i < xmlReader. getAttributes(). size(); i++)
            inlineBuffer. append(" " + xmlReader. getAttributeName(i) + "=\"" + xmlReader. getAttributeValue(i) + "\"");
        inlineBuffer. append(">");
    }


    private String stripPrefix(String qname)
    {
        // The local part after the last colon; "m:properties" gives "properties".
        String r = qname;
        if (qname.indexOf(':') != -1)
            r = qname.substring(qname.lastIndexOf(':') + 1);
        return r;
    }


    private String unquote2(String value)
    {
        String r = value;
        // Quotes are removed only when the value both starts and ends with one.
        if (value.startsWith("\"") && value.endsWith("\""))
            r = value.substring(1, value.length() - 1);
        return r;
    }


    private boolean isExpandPath(String step)
    {
        // Matches expand names without regard to case.
        boolean r = false;
        step = step.toLowerCase();
        for (int i = 0; i < expandPaths. length;  i++)
            if (expandPaths[i]. toLowerCase(). equals(step))
            {
                r = true;
                break;
            }
        return r;
    }


    private String formatDateTime2(String value)
    {
        String r = DateFormatter.parse(value).format(DATE_FORMAT);
        return r;
    }


    private void setCollectionType(String propertyName, String edmType)
    {
        if (edmType.indexOf("#Collection(") == 0)
        {
            edmType = edmType.substring(12, edmType.length() - 1);
            if (propertyName.indexOf('@') > 0)
                propertyName = propertyName.substring(0, propertyName.indexOf('@'));
            if (!collectionNames.contains(propertyName))
                collectionNames.add(propertyName);
        }
        // An unqualified type such as "String" becomes "Edm.String".
        if (edmType.indexOf('.') == -1)
            edmType = "Edm." + edmType;
        this.edmType = edmType;
    }


    private String currentPropertyName()
    {
        String propertyName = "";
        // The path below propsPath, with "/" turned into "_" and trailing "_" trimmed. With
        // propsPath "/json/value/", the path "/json/value//Tags/" gives "Tags".
        if (path.startsWith(propsPath) && path.length() > propsPath.length())
        {
            propertyName = StringUtil.replace(path.substring(propsPath.length() + 1), "/", "_");
            while (propertyName.length() > 1 && propertyName.indexOf('_') == (propertyName.length() - 1))
                propertyName = propertyName.substring(0, propertyName.length() - 1);
        }
        return propertyName;
    }
}
