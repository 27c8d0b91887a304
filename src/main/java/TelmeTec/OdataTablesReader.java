package TelmeTec;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parses OData atom or JSON format XML source to convert OData feeds to the basic
 * format required by the remote connector to parse OData entry elements into
 * rows. The source of the feed is a URL that returns data for the tables of a
 * service (DataSource).
 * 
 */
public class OdataTablesReader extends ODataService implements MetadataEventHandler, MetadataListener, ODataMetadataHandler {
    /**
     * Parse states; NOT_STARTED is kept until a feed or entry root element is seen.
     */
    public static final int NOT_STARTED = -1;
    public static final int IN_PROGRESS = 0;
    public static final int FINISHED = 1;
    /**
     * Root kinds share numbers with the states but are stored in their own field.
     */
    public static final int NO_ROOT = 0;
    public static final int FEED_ROOT = 1;
    public static final int ENTRY_ROOT = 2;

    private PropertyList xmlReader = null;
    private JsonStreamReader jsonReader = null;
    private String path = "";
    private Exception error = null;
    private Vector<TableEntry> entries = new Vector<TableEntry>();
    private String text = "";
    private int state = NOT_STARTED;
    private int rootKind = NO_ROOT;
    private TableEntry pendingEntry = null;
    private StringBuilder buffer = new StringBuilder();
    private boolean sortEntries = true;

    /**
     * Creates a new instance of the OdataTablesReader class.
     * 
     * @param caller
     *            the parameter used when setting output columns values and
     *            moving to next output row.
     */
    public OdataTablesReader (ConnectorContext caller) throws ODataException {
        super();

        params = caller;

        // XML entity expansion and validation are turned off for the feed parser.
        xmlReader = new PropertyList(this, this);
        xmlReader.setValidating(false);
        xmlReader.setCoalescing(false);
        xmlReader.setExpandEntities(false);

        jsonReader = new JsonStreamReader(this, this);
        jsonReader.setLenient(false);
        jsonReader.setStrictNumbers(false);
    }

    /**
     * Sets the character encoding for the feed source data.
     */
    @Override
    public void setCharacterEncoding(String encoding) {
        xmlReader.setEncoding(encoding);
        jsonReader.setEncoding(encoding);
    }
    
    /**
     * Sets the content type of the feed data, and determines the way
     * in which that data will be parsed.
     */
    @Override
    public void setContentType(String contentType) {
        // Any content type containing "json", in any case, selects JSON; null, empty and
        // everything else select XML.
        if (!StringUtil.isNullOrEmpty(contentType) && contentType.toLowerCase().contains("json")) {
            format = "JSON";
        } else {
            format = "XML";
        }
    }

    /**
     * Passes a chunk of feed data to the matching parser; XML data read
     * after the root element was found is also kept in the buffer.
     */
    @Override
    public void setRawValue(String data) {
        if (format.equals("JSON")) {
            jsonReader.parse(data);
        } else if (state == IN_PROGRESS) {
            buffer.append(data);
            xmlReader.parse(data);
        } else if (state == NOT_STARTED) {
            // The chunk that contains the root is parsed first; it is buffered only if parsing
            // moved the state past NOT_STARTED.
            xmlReader.parse(data);

            if (state != NOT_STARTED) {
                buffer.append(data);
            }
        }
    }

    /**
     * Gets the value of the xml buffer.
     */
    public String getXmlContent() {
        String bufStr = "";

        // Cuts the buffer right after the first "</entry>", which is 8 characters long; if there
        // is none, the buffer is left as it is.
        if (buffer.indexOf("</entry>") != -1 && buffer.length() > buffer.indexOf("</entry>") + 8)
            buffer.setLength(buffer.indexOf("</entry>") + 8);
        // Content with no feed element is wrapped in a feed element.
        if (buffer.indexOf("<feed") == -1) {
            bufStr = "<feed>" + buffer + "</feed>";
        } else {
            bufStr = buffer.toString();
        }
        return bufStr;
    }

    /**
     * Gets the Exception object that was thrown while parsing the data.
     */
    public Exception getError() {
        return error;
    }

    public String getBufferedContent() {
        return buffer.toString();
    }

    @Override
    public void onRootName(String input) throws ODataException {
        this.setVersion (input);
    }

    public void fetchService(boolean val) {
        this.sortEntries = val;
    }

    /**
     * Gets a boolean value indicating whether the parsing of the current feed
     * data is completed.
     */
    @Override
    public boolean isFinished() {
        return this.state == FINISHED;
    }

    /**
     * Clears the parsing state and the collected entries.
     */
    public void reset() {
        // The path, text, error and buffer fields are cleared as well.
        this.path = "";
        this.text = "";
        this.error = null;
        this.buffer.setLength(0);
        this.state = NOT_STARTED;
        this.rootKind = NO_ROOT;
        this.entries.clear();
        this.pendingEntry = null;

        xmlReader.reset();
        jsonReader.reset();
    }

    /**
     * Writes entries to the schema row.
     */
    @Override
    public void flushEntries() throws ODataException {
        // A stored parse error is raised here, so callbacks that caught it fail at flush time;
        // other exception types are wrapped.
        if (error != null) {
            if (error instanceof ODataException) {
                throw (ODataException) error;
            }
            else {
                throw new ODataException("TablesReader", StringUtil.describe(error));
            }
        }

        // A pending entry that no service-document entry matched by URL is added as its own row.
        if (pendingEntry != null) {
            entries.add(pendingEntry);
        }

        // With sortEntries false, nothing is written to the schema.
        if (this.sortEntries) {
            entries = sortByName(entries);

            // write the entries to the connector schema.
            for (int e = 0; e < entries.size(); e++) {
                this.addProperty("href", entries.elementAt(e).url);
                this.addProperty("name", entries.elementAt(e).name);
                this.addProperty("kind", entries.elementAt(e).kind);
                // The content type written is the parse format, not the entry's own kind.
                this.addProperty("contenttype", format);
                this.flushRow();
            }
        }
    }

    /**
     * Gets a boolean that indicates whether the feed has a valid root element.
     */
    public boolean hasRoot() {
        return (rootKind != NO_ROOT);
    }

    /**
     * Reads the feed as one entry.
     */
    public void readFeedSource(String text, String contentType) throws ODataException {

        if (!StringUtil.isNullOrEmpty(contentType) && contentType.toLowerCase().contains("json")) {
            format = "JSON";
        } else {
            format = "ATOM";
        }

        if (format.equals("ATOM")) {
            ODataXmlParser reader = new ODataXmlParser (this.params);

            Hashtable<String,String> cols = new Hashtable<String,String>();
            cols.put("/feed/title", "name");
            reader.mapPaths(cols, "/feed", false);

            reader.parse(text);

            ArrayList<AuthContext> results = reader.getResults();

            pendingEntry = new TableEntry();

            // When the feed has no title, the name falls back to the last path segment of
            // serviceUrl.
            pendingEntry.name = results.size() == 0 ? serviceUrl.substring(serviceUrl.lastIndexOf('/') + 1) : results.get(0).getProperty("name");
            // One trailing slash is dropped so the URL can match service-document hrefs.
            pendingEntry.url = serviceUrl.endsWith("/") ? serviceUrl.substring(0, serviceUrl.length() - 1) : serviceUrl;
            // Depends on rootKind, so it is only accurate once the root element has been seen.
            pendingEntry.kind = (this.rootKind == ENTRY_ROOT) ? "Singleton" : "EntitySet";
        } else {
            throw new ODataException("OdataTablesReader", "JSON format is not supported for reading table data from feed.");
        }
    }

    /**
     * Collects character data while no feed root element was found.
     */
    @Override
    public void fetchTableFeed(String buffer) {
        try {
            // Text is collected only while no feed or entry root has been found, so it is used
            // only for the service document.
            if (rootKind != NO_ROOT)
                return;

            if (error == null)
                text += buffer;
        } catch (Exception ex) {
            text = "";
            error = ex;
        }
    }

    /**
     * This method is not implemented in the current parse class. It is required
     * to be implemented by the interface.
     * 
     * @param url
     */
    @Override
    public void validateUrl(String url) {
    }

    /**
     * This method is not implemented in the current parse class. It is required
     * to be implemented by the interface.
     * 
     * @param value
     */
    @Override
    public void urlEncode(String value) {
    }

    /**
     * This method is not implemented in the current parse class. It is required
     * to be implemented by the interface.
     * 
     * @param index
     * @param value
     */
    @Override
    public void onIndexedValue(int index, String value) {
    }

    /**
     * This method is not implemented in the current parse class. It is required
     * to be implemented by the interface.
     * 
     * @param source
     * @param index
     */
    @Override
    public void onArrayValue(String source, String[] index) {
    }

    /**
     * This method is not implemented in the current parse class. It is required
     * to be implemented by the interface.
     * 
     * @param value
     */
    @Override
    public void urlDecode(String value) {
    }

    /**
     * This method is not implemented in the current parse class. It is required
     * to be implemented by the interface.
     * 
     * @param charset
     */

    @Override
    public void setCharset(String charset) {
    }

    /**
     * This method is not implemented in the current parse class. It is required
     * to be implemented by the interface.
     * 
     * @param reference
     */

    @Override
    public void onSkippedEntity(String reference) {
    }

    /**
     * This method is not implemented in the current parse class. It is required
     * to be implemented by the interface.
     * 
     * @param statusText
     * @param errorText
     */
    @Override
    public void extractErrorMessage(String statusText, String errorText) {
    }

    /**
     * This method is not implemented in the current parse class. It is required
     * to be implemented by the interface.
     * 
     * @param descriptor
     * @param value
     */
    @Override
    public void onPair(String descriptor, String value) {
    }

    /**
     * Called when a start element token is read.
     * 
     * @param ns
     * @param local
     * @param def
     * @param hasAttrs
     */
    @Override
    public void onStartElement(String ns, String local, String def, boolean hasAttrs) {
        try {
            if (error != null)
                return;
            if (state == FINISHED)
                return;

            String lowerNodeName = def;

            lowerNodeName = stripPrefix(lowerNodeName);

            // Only the very first element, at an empty path, can start a feed or entry root.
            if (state == NOT_STARTED && path.equals("")) {
                if (lowerNodeName.equals("feed") || lowerNodeName.equals("entry")) {
                    if (lowerNodeName.equals("feed")) {
                        this.rootKind = FEED_ROOT;
                    } else {
                        this.rootKind = ENTRY_ROOT;
                    }

                    state = IN_PROGRESS;
                }
            }

            // The path is tracked only for service documents; once a root is found, elements are
            // not recorded.
            if (this.rootKind == NO_ROOT) {
                path += "/" + lowerNodeName;

                String result = path.toLowerCase();

                if (result.equals("/service/workspace/collection")
                        || result.equals("/service/workspace/singleton")
                        || result.equals("/service/workspace/function-import")) {

                    // A missing href gives a null location, and the exception is stored as the
                    // error.
                    String location = xmlReader.getAttribute("href");

                    // A relative href is appended directly to serviceUrl, with no separator added.
                    if (!location.startsWith("http")) {
                        location = serviceUrl + location;
                    }

                    TableEntry table = new TableEntry();
                    table.url = location;

                    if (lowerNodeName.toLowerCase().equals("collection")) {
                        table.kind = "EntitySet";
                    } else if (lowerNodeName.toLowerCase().equals("singleton")) {
                        table.kind = "Singleton";
                    } else if (lowerNodeName.toLowerCase().equals("function-import")) {
                        table.kind = "FunctionImport";
                    }

                    this.entries.add(table);

                    // The standalone entry is dropped when the service document lists the same
                    // URL, so it is not written twice.
                    if (pendingEntry != null) {
                        if (pendingEntry.url.equals(table.url)) {
                            pendingEntry = null;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            error = ex;
        }
    }

    /**
     * Called when an end element or empty element token is read.
     * 
     * @param ns
     * @param local
     * @param def
     * @param hasAttrs
     */
    @Override
    public void onEndElement(String ns, String local, String def, boolean hasAttrs) {
        try {
            // Inside a feed or entry root, only a closing feed or entry element is acted on, and
            // it finishes parsing.
            if (rootKind != NO_ROOT) {
                if (state != FINISHED && (stripPrefix(def).equals("feed") || stripPrefix(def).equals("entry"))) {
                    state = FINISHED;
                }

                return;
            }

            String result = path.toLowerCase();

            if (result.equals("/service/workspace/collection/title") ||
                result.equals("/service/workspace/singleton/title") ||
                result.equals("/service/workspace/function-import/title")) {
                // The title text collected so far names the most recently added entry.
                entries.lastElement().name = this.text;
            }

            // After an error the path is no longer shortened, so it is left as it was.
            if (error == null)
                path = path.substring(0, path.lastIndexOf('/'));
        } catch (Exception ex) {
            error = ex;
        }

        // Text is cleared after every end element, so each title holds only its own character
        // data.
        text = "";
    }

    /**
     * Invoked when a json key start is encountered.
     */
    @Override
    public void onJsonName(String name) {
        try {
            if (error == null) {
                // An empty name marks an array item; it adds nothing to the path but starts a new
                // entry under value or EntitySets.
                if (!name.equals("")) {
                    path += "/" + name;
                }

                if (path.toLowerCase().equals("/json/value") || path.toLowerCase().equals("/json/d/entitysets")) {
                    if (name.equals("")) {
                        TableEntry table = new TableEntry();
                        entries.add(table);
                    }
                }
            }
        } catch (Exception ex) {
            error = ex;
        }
    }

    /**
     * Invoked when a json key end is encountered.
     */
    @Override
    public void onJsonEndName(String name) {
        try {
            if (path.toLowerCase().startsWith("/json/value/")) {
                TableEntry table = entries.lastElement();

                if (path.toLowerCase().equals("/json/value/name")) {
                    // Fills the last entry added, the array item opened in onJsonKeyStart.
                    table.name = this.unquote(StringUtil.trim(this.text));
                } else if (path.toLowerCase().equals("/json/value/kind")) {
                    table.kind = this.unquote(StringUtil.trim(this.text));
                } else if (path.toLowerCase().equals("/json/value/url")) {

                    String location = this.unquote(StringUtil.trim(this.text));

                    // A relative url is joined to serviceUrl with no separator.
                    if (!location.startsWith("http")) {
                        location = serviceUrl + location;
                    }

                    table.url = unquote(StringUtil.trim(location));

                }
            } else if (path.toLowerCase().equals("/json/d/entitysets")) {
                if (name.equals("")) {
                    TableEntry table = entries.lastElement();

                    table.name = this.unquote(StringUtil.trim(this.text));
                    // Verbose EntitySets give only names, so the URL is serviceUrl plus that name.
                    table.url = serviceUrl + table.name;
                }
            }

            if (error == null) {
                if (!name.equals("")) {
                    // Only named keys added a path segment, so only they remove one.
                    path = path.substring(0, path.lastIndexOf('/'));
                }
            }
        } catch (Exception ex) {
            error = ex;
        }

        this.text = "";
    }

    /**
     * This method is not implemented in the current parse class.
     */
    public void onIndexedString(int level, String index) {
    }

    /**
     * This method is not implemented in the current parse class.
     */
    public void onNamedIndexed(String index, int level, String label) {
    }

    /**
     * This method is not implemented in the current parse class.
     */
    public void onIndexedLabel(int level, String label) {
    }

    /**
     * This method is not implemented in the current parse class.
     */
    public void onNamedPair(String name, String data2) {
    }

    /**
     * This method is not implemented in the current parse class.
     */
    public void onFlagArray(String label, boolean[] flags) {
    }

    /**
     * This method is not implemented in the current parse class.
     */
    public void onElementData(String localName,
            String namespace,
            String textLabel,
            String qualifiedName,
            String value,
            boolean isCharacterData) {
    }

    /**
     * This method is not implemented in the current parse class.
     */
    public void onNumberedEvent(String param, int value, String unknown) {
    }

    /**
     * A private method that will write a field to the schema, in term of the
     * output to the connector
     * 
     * @param name
     * @param value
     */
    private void addProperty(String name, String value) {
        try {
            if (error == null) {
                // Values are escaped before they are handed to the connector.
                String temp = StringUtil.escape(value);
                params.setProperty(name, temp);
            }
        } catch (Exception ex) {
            error = ex;
        }
    }

    /**
     * A private method that will write a newly completed row to the schema, in
     * term of the output to the connector
     */
    private void flushRow() {
        try {
            if (error == null) {
                params.flush();
            }
        } catch (Exception ex) {
            error = ex;
        }
    }

    /**
     * Sorts the vector of TableEntry objects by name.
     */
    private Vector<TableEntry> sortByName(Vector<TableEntry> entries) {
        // Insertion sort: each entry goes before the first one whose name is greater, so equal
        // names keep their input order. A null name throws.
        Vector<TableEntry> tmp = new Vector<TableEntry>();

        for (int i = 0; i < entries.size(); ++i) {
            TableEntry currentElement = entries.elementAt(i);
            String text = currentElement.name;
            boolean inserted = false;

            for (int j = 0; j < tmp.size(); ++j) {
                if (text.compareTo(tmp.elementAt(j).name) < 0) {
                    tmp.insertElementAt(currentElement, j);
                    inserted = true;
                    break;
                }
            }

            if (!inserted) {
                tmp.add(currentElement);
            }
        }

        return tmp;
    }

    private String stripPrefix(String value) {
        // Drops everything up to the first colon, so "atom:feed" becomes "feed".
        if (value.indexOf(':') != -1) {
            return value.substring(value.indexOf(':') + 1);
        } else {
            return value;
        }
    }
}
