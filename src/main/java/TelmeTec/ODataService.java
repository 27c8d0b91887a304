package TelmeTec;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class ODataService {
	protected String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
	protected String dateFormat = "yyyy-MM-dd";
	protected static String timeFormat = "HH:mm:ss";
	
	public static String odataNamespace = "http://docs.oasis-open.org/odata/ns";
	public static String dataServicesNamespace = "http://schemas.microsoft.com/ado/2007/08/dataservices";
	
	public static int UNSET_VERSION = -1;
	protected ConnectorContext params;
	protected Hashtable properties = new Hashtable();
	protected Hashtable complexProperties = new Hashtable();
	protected String charset = "utf-8";
	protected String serviceUrl = "";
	protected String format = "";
	/**
	 * -1 (UNSET_VERSION) means "auto". Checks against 3 and 4 treat it as the older protocol.
	 */
	protected double version = UNSET_VERSION;
	protected DateFormatter dateConverter;	
	
	public ODataService() throws ODataException {
		dateConverter = new DateFormatter();
	}
	
	public ODataService(ConnectorContext params) throws ODataException {
		this.params = params;
		this.dateConverter = new DateFormatter();
		// An override applies to this instance only.
		if (!StringUtil.isEmpty(this.params.getProperty("DateTimeFormat"))) {
			// date/time format found, so overriding the default
			dateTimeFormat = this.params.getProperty("DateTimeFormat");
		}
		if (!StringUtil.isEmpty(this.params.getProperty("DateFormat"))) {
			// date format found, so overriding the default
			dateFormat = this.params.getProperty("DateFormat");
		}
	}
	
	/**
	 * performs the odata query operations (search, id and entityhref lookups).
	 * @throws ODataException
	 */
	public void query(String serviceUrl, String queryType, String requestType) throws ODataException {
		// set the charset
		setCharset(params.getProperty("charset"));
		
		// initialize the http request
		HttpRequest req = new HttpRequest(params.getConnection(), getKeepAliveId(params));
		
		// see if data was passed in for odata services that don't use urls
		String data = params.getProperty("data");
		
		// fetch the format if provided
		String format = params.getProperty("format"); // XML, JSON, etc.
		
		// determine the request type.
		String callingRequestType = "";
		if (StringUtil.isEmpty(requestType)) {
			callingRequestType = "GET"; // default uses GET
		}
		else {
			callingRequestType = requestType.toUpperCase();
		}
		
		// determine if count was enabled
		String count = params.getProperty("count");

		// build the proper odata url
		String url = "";
		// Search, id and entityhref go through buildUrl, which adds query options. Any other query
		// type is sent to the raw URL after only the http check.
		if (queryType.equals("search") || queryType.equals("id") || queryType.equals("entityhref")) {
			// A service URL set on the instance takes priority over the URL argument.
			if (!StringUtil.isEmpty(this.serviceUrl)) {
				// construct the url using the serviceUrl passed in from the calling method
				url = buildUrl(this.serviceUrl, queryType);
			}
			else {
				// validate and build the url using the raw url from the connector
				url = buildUrl(serviceUrl, queryType);
			}
		}
		else {
			// construct the url using the passed in odata services url
			url = validateUrl(serviceUrl);
		}
		
		// set up the desired odata resonse parser
		ODataResponseParser odParser = new ODataResponseParser(params);

		// make sure that the url ends with a slash.
		if (StringUtil.isEmpty(this.serviceUrl) && !StringUtil.isEmpty(params.getProperty("baseurl"))) {
			// grabbing the baseurl just incase the serviceurl is not direct from the metadata doc.
			this.serviceUrl = params.getProperty("baseurl");
		}
		if (!this.serviceUrl.endsWith("/"))
			this.serviceUrl = this.serviceUrl + "/";
		
		// set the baseUrl so the url's in the response folder will be build properly.
		odParser.setServiceUrl(this.serviceUrl);

		// An id lookup returns one entry, not a feed, so the root element is skipped.
		if (queryType.equals("id"))
			// getitem
			odParser.ignoreRoot = true;

		if ("Singleton".equals(params.getProperty("kind")))
			odParser.ignoreRootJson = true;

		if (!StringUtil.isEmpty(params.getProperty("collectionformat")))
			// user is telling us how to write out collections
			odParser.format2 = params.getProperty("collectionformat").toLowerCase();
			
		// check to see if data is being passed in by the user.
		if (StringUtil.isEmpty(data)) {
			// data was not passed in, so an odata url is to be used.
			
			// Add ODATA headers.
			if (StringUtil.isEmpty(count) || !count.toLowerCase().equals("countonly"))
				setAcceptHeader(req);
			setVersionHeaders(req);
			addCustomHeaders(req);

			// replace encoded apostrophes in the url
			String strUrl = StringUtil.replaceAll(url, "&apos;", "'");
			
			// generate the webrequest to be used
			if (callingRequestType.equals("POST")) {
				// request type of POST
				sendPost(strUrl, "", req, odParser);
			}
			else if (callingRequestType.equals("GET")) {
				// request type of GET (default)
				sendGet(strUrl, req, odParser);
			}
			else {
				// request type of other
				// set the "X-HTTP-Method" header
				req.setHeader("x-http-method", callingRequestType);
				sendPost(strUrl, "", req, odParser);	
			}
			
			// read the content type of the response
			format = req.getContentType();
		}
		else {
			// raw data has been passed in from the put connector
			odParser.setRawValue(data);
		}

		// With countonly the raw body is written as odata:count and the parser is never finished.
		// When data was passed in, no request was made, so the body is whatever req holds.
		if (!StringUtil.isEmpty(count) && count.toLowerCase().equals("countonly")) {
			params.getWriter().write("odata:count", req.getResponseBody());
			params.flush();
		}
		else {
			odParser.finish();
		}
	}
	
	/**
	 * performs the schema retrieval operation.
	 * @param overWriteTable whether existing tables should be overwritten.
	 * @throws ODataException
	 */
	public void readFeed(boolean overWriteTable) throws ODataException {
		// Metadata is always read as ATOM here, which also changes the instance format seen by
		// later calls.
		format = "ATOM";

		// set the charset
		setCharset(params.getProperty("charset"));

		// intialize the metadataparser object
		MetadataParser parser = new MetadataParser(params);
		
		// set the versions so we can properly parsed
		parser.setVersionString(this.version + "");
		
		// set the odata format so we can properly parsed
		parser.setFormat(format);
		
		// prepare the parser
		parser.fetchService(overWriteTable);

		// check to see if the _odatatablefeeddata exists so we don't have to make another call
		if (!StringUtil.isEmpty(params.getProperty("_odatatablefeeddata"))) {
			// Feed data cached in a context property is parsed again instead of fetched again.
			fetchTableFeed(params.getProperty("_odatatablefeeddata"));
		}
		else {
			// build the metadata request
			String url = "";
			if (!StringUtil.isEmpty(params.getProperty("_odataserviceurl"))) {
				// we have the actual url to be used.
				url = buildUrl(params.getProperty("_odataserviceurl"), "metadata");
			}
			else {
				// not sure what the url is at this time. Resort to using the serviceurl property.
				if (!StringUtil.isEmpty(this.serviceUrl)) {
					// we have the actual url to be used.
					url = buildUrl(this.serviceUrl, "metadata");
				}
				else {
					// resort to using the raw url entered by the user.
					url = buildUrl(params.getProperty("url"), "metadata");
				}
			}
			
			// generate the webrequest to be used
			HttpRequest req = new HttpRequest(params.getConnection(), getKeepAliveId(params));
			
			setVersionHeaders(req);
			addCustomHeaders(req);
			
			// remove invalid headers from request 
			if (req.getHeaders().contains("accept")) {
				req.getHeaders().remove("accept");
			}
			
			sendGet(url, req, parser);
			parser.writeMetadata();
		}
	}
	
	/**
	 * parses the passed in table feed XML contents.
	 * @param data the table feed XML content.
	 * @throws ODataException
	 */
	private void fetchTableFeed(String data) throws ODataException {
		ODataResponseParser odParser = new ODataResponseParser(params);
		odParser.setServiceUrl(this.serviceUrl);
		
		if ("Singleton".equals(params.getProperty("kind")))
			odParser.ignoreRootJson = true;
		
		if (!StringUtil.isEmpty(params.getProperty("collectionformat")))
			// user is telling us how to write out collections
			odParser.format2 = params.getProperty("collectionformat").toLowerCase();
		
		odParser.fetchService(true);
		// The format is forced to XML because the cached feed was fetched as XML.
		odParser.setFormat("XML"); // setting to XML because only xml was retrieved.
		odParser.setRawValue(data);
		odParser.finish();
	}
	
	/**
	 * performs the service document retrieval operation.
	 * @throws ODataException 
	 */
	public void fetchServiceDocument() throws ODataException {
		fetchService(true);
	}
	
	private void fetchService(boolean overWriteTable) throws ODataException {
		// set the charset
		setCharset(this.params.getProperty("charset"));

		// generate the webrequest to be used
		HttpRequest req = new HttpRequest(params.getConnection(), getKeepAliveId(params));
		String url = "";

		if (!StringUtil.isEmpty(params.getProperty("_odataserviceurl"))) {
			// we have the actual url to be used.
			url = params.getProperty("_odataserviceurl");
		}
		else {
			// not sure what the url is at this time. Resort to using the serviceurl property.
			if (!StringUtil.isEmpty(this.serviceUrl)) {
				// we have the actual url to be used.
				url = validateUrl(this.serviceUrl);
			}
			else {
				// resort to using the raw url entered by the user.
				url = validateUrl(this.params.getProperty("url"));
			}
		}
		// The resolved URL becomes the service URL only if none was set, so later calls reuse it.
		if (StringUtil.isEmpty(this.serviceUrl)) {
			this.serviceUrl = url;
		}
		
		// Add ODATA headers.
		if (format.equals("ATOM") || format.equals("XML")) {
			req.setHeader("accept", "application/atom+xml,application/atomsvc+xml,application/xml");
		}
		else if (format.equals("JSON")) {
			req.getHeaders().put("accept", "application/json");
		}
		
		setVersionHeaders(req);
		addCustomHeaders(req);
		
		// check whether the parent of the url may be tried as the service root
		boolean logintesturl = StringUtil.toBoolean(params.getProperty("allowresourceurl"), false);
		
		// set up the desired odata resonse parser based on the selected format
		OdataTablesReader dtParser = new OdataTablesReader(params);
		
		dtParser.fetchService(overWriteTable);
		
		// The XML parser requires that the baseurl ends in a slash
		dtParser.serviceUrl = url;
		// Relative links in the service document resolve against a base URL that ends in a slash.
		if (!dtParser.serviceUrl.endsWith("/"))
			dtParser.serviceUrl = dtParser.serviceUrl + "/";
		
		String rawData = "";
		// When feed data is already cached, it is parsed first with the raw "url" property as
		// base. The GET below still runs and adds its own entries.
		if (!StringUtil.isEmpty(params.getProperty("_odatatablefeeddata"))) {
			// reuse the previously fetched table feed data
			rawData = params.getProperty("_odatatablefeeddata");
			dtParser.serviceUrl = validateUrl(params.getProperty("url"));
			
			dtParser.readFeedSource(rawData, req.getContentType());
			dtParser.flushEntries();
		}
					
		// send the request to get the odata url
		sendGet(url, req, dtParser);
		
		String newUrl = "";
		// With allowresourceurl, the URL's parent is tried as the service root. For example,
		// ".../svc/People" retries ".../svc/".
		if (logintesturl) {
			if (dtParser.hasRoot()) {
				// grab the xml content.
				rawData = dtParser.getXmlContent();
			
				dtParser.readFeedSource(rawData, req.getContentType());
				dtParser.flushEntries();
				
				// grab the last segment of the URL that was used.  This is in an attempt to possibly get the odata root url.
				int attemptedIndex = url.lastIndexOf('/');
				// Keeping the final slash means an already slash-ended URL maps to itself:
				// ".../svc/" stays ".../svc/".
				newUrl = url.substring(0, attemptedIndex + 1); // grabbing the serviceroot path.
				
				try {
					// send the GET to get the root url information
					dtParser.serviceUrl = newUrl; // setting the base url (this url needs to end in a slash)
					if (!dtParser.serviceUrl.endsWith("/"))
						dtParser.serviceUrl = dtParser.serviceUrl + "/";
					
					// The parser is cleared so the root response does not merge with the first
					// one.
					dtParser.reset();
					sendGet(newUrl, req, dtParser);
					
					// odata resource url found, so more than likely the raw url entered was the odata services url.
					params.setProperty("_odataserviceurl", newUrl);
				}
				catch (Exception ex) {
					// exception encountered, so we will resort to the url that is sent in from the application as the offical
					// odata services url.
				}
			}
		}
		dtParser.flushEntries();
		// The collected feed is kept in _odatatablefeeddata so readFeed and later calls can skip
		// the request.
		if (dtParser.getBufferedContent().length() > 0) {
			params.setProperty("_odatatablefeeddata", dtParser.getBufferedContent());
			params.flush();
		}
	}
	
	/**
	 * inserts data found in the postdata property to the OData service.
	 * @param requestType the request type.  Typically this is POST, but the user has the option to overide this.
	 * @throws ODataException
	 */
	public void insert(String requestType) throws ODataException {
		// set the charset
		setCharset(params.getProperty("charset"));
		
		// generate the webrequest to be used
		HttpRequest req = new HttpRequest(params.getConnection(), getKeepAliveId(params));
		
		// default the format to atom
		if (format.equals("")) {
			format = "ATOM";
		}
						
		// set the callingRequesType to POST if the user has not specified a specific type.
		String callingRequestType = "";
		if (StringUtil.isEmpty(requestType)) {
			callingRequestType = "POST";
		}
		else {
			callingRequestType = requestType.toUpperCase();
		}
		
		String url = "";
		if (!StringUtil.isEmpty(this.serviceUrl)) {
			// we have the actual url to be used.
			url = buildUrl(this.serviceUrl, "insert");
		}
		else {
			// not sure what the url is at this time. Resort to using the url entered by the user.
			url = buildUrl(params.getProperty("url"), "insert");
		}
		
		// load the properties into the various lists.
		loadProperties();
		
		// load the postdata property value so we can us
		String postData = params.getProperty("postdata");
		if (postData == null)
			postData = "";
		
		// Add ODATA headers.
		setAcceptHeader(req);
		setVersionHeaders(req);
		addCustomHeaders(req);
	
		String links = buildLinks(params, format);
				
		// Set the content-type which is either ATOM or JSON
		if (format.equals("ATOM"))
			req.setContentType("application/atom+xml");
		else
			req.setContentType("application/json");
		
		// generate the postdata based on the record fields and type of format
		if (StringUtil.isEmpty(postData)) {
			if (format.equals("ATOM")) {
				Enumeration e = properties.keys();
				String propertyValue = "";
				String postDataHeader = "";
				String propertyString = "";
				String complexPropertyString = "";
				// Hashtable order is unspecified, so property order in the body can differ from
				// the input order.
				while (e.hasMoreElements()) {
					String propertyName = (String)e.nextElement();
					
					// grab the next property in the list.
					PropertyValue pp = (PropertyValue)properties.get(propertyName);
					
					if (pp.type.startsWith("#Collection(")) {
						// the property is a Collection. ...add the property with it's complex type
						propertyString += pp.value + "\r\n";
					}
					else {
						// format the property based on type
						propertyValue = formatAtomProperty(pp, "      ");
						// then add the property
						propertyString += propertyValue;
					}
				}
				
				// now render all the complex types
				Enumeration ct = complexProperties.keys();
				PropertyValue pp;
				while (ct.hasMoreElements()) {
					String propertyName = (String)ct.nextElement();
					// grab the next property in the list.
					if (complexProperties.get(propertyName) instanceof ComplexValue) {
						// this is a true complex type
						ComplexValue cv = (ComplexValue)complexProperties.get(propertyName);
						Enumeration cte = cv.members.keys();
						// start the complex type
						complexPropertyString += "      <d:" + cv.name + " m:type=\"" + (this.version >= 4 ? "#" : "") + cv.typeName + "\">\r\n";
						
						while (cte.hasMoreElements()) {
							// look for next property and add them
							propertyName = (String)cte.nextElement();
							
							// grab the next property in the list.
							pp = (PropertyValue)cv.members.get(propertyName);
							
							// format the property based on type
							propertyValue = formatAtomProperty(pp, "        ");
							// then add the property
							complexPropertyString += propertyValue;
						}
						// end the complex type
						complexPropertyString += "      </d:" + cv.name + ">\r\n";
					}
					else if (complexProperties.get(propertyName) instanceof PropertyValue) {
						pp = (PropertyValue)complexProperties.get(propertyName);
						complexPropertyString += "      <d:" + pp.name + " m:type=\"" + (this.version >= 4 ? "#" : "") + pp.type + "\">";
						complexPropertyString += pp.value;
						complexPropertyString += "</d:" + pp.name + ">\r\n";
					}
				}

				String dNamespace = odataNamespace; // default to 4.0
				// Versions before 4.0, including unset (-1), use the older data services
				// namespace. From 4.0 the data namespace gets "/data" appended.
				if (this.version < 4) {
					dNamespace = dataServicesNamespace;
				}
				
				postDataHeader = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n<entry xmlns:d=\"" + dNamespace + (this.version >= 4 ? "/data" : "") + "\"\r\n  xmlns:m=\"" + dNamespace + "/metadata\"\r\n  xmlns=\"http://www.w3.org/2005/Atom\">\r\n  <category scheme=\"" + dNamespace + "/scheme\" term=\"" + StringUtil.escapeXml(params.getProperty("schemanamespace") + "." + params.getProperty("entityname")) + "\"/>\r\n";
				postDataHeader += (StringUtil.isEmpty(links)) ? "" : links + "\r\n";
				postDataHeader += "  <content type=\"application/xml\">\r\n    <m:properties>\r\n";
				
				// final post data
				postData = postDataHeader + propertyString + complexPropertyString + "    </m:properties>\r\n  </content>\r\n</entry>";
			}
			else {
				Enumeration e = properties.keys();
				String propertyValue = "";
				String propertyString = "";
				
				// first check if they don't want to pass in a type
				if (!StringUtil.toBoolean(params.getProperty("excludeType"), false)) {
					// The type annotation is "@odata.type" with "#" from 4.0, "odata.type" for
					// 3.x, and absent below 3.0 or when unset.
					if (this.version >= 4.0)
						propertyString += "  \"@odata.type\": " + StringUtil.jsonQuote("#" + params.getProperty("schemanamespace") + "." + params.getProperty("entityname"));
					else if (this.version >= 3.0)
						propertyString += "  \"odata.type\": " + StringUtil.jsonQuote(params.getProperty("schemanamespace") + "." + params.getProperty("entityname"));
				}
				
				while (e.hasMoreElements()) {
					String propertyName = (String)e.nextElement();
					// grab the next property in the list.
					PropertyValue pp = (PropertyValue)properties.get(propertyName);
					
					// if a previous property exists, then add it
					if (propertyString.length() > 0)
						propertyString += ",";
					
					if (pp.type.startsWith("#Collection(")) {
						// the property is a Collection. ...add the property with it's complex type
						propertyString += "\r\n  \"" + pp.name + "\": " + pp.value;
					}
					else {
						// format the property based on type
						propertyValue = formatJsonProperty(pp, "  ");
						// then add the property
						propertyString += "\r\n" + propertyValue;
					}
				}
				
				// now render all the complex types
				Enumeration ct = complexProperties.keys();
				PropertyValue pp;
				while (ct.hasMoreElements()) {
					String propertyName = (String)ct.nextElement();
					// grab the next property in the list.
					if (complexProperties.get(propertyName) instanceof ComplexValue) {
						// this is a true complex type
						ComplexValue cv = (ComplexValue)complexProperties.get(propertyName);
						Enumeration cte = cv.members.keys();
						
						// if a previous property exists, then add it
						if (propertyString.length() > 0)
							propertyString += ",";
						
						// start the complex type
						propertyString += "\r\n  \"" + cv.name + "\": {\r\n";
						// Inside a complex value the first member has no comma. Each later one is
						// preceded by ",\r\n".
						int valueCount = 1;
						while (cte.hasMoreElements()) {
							// look for next property and add them
							if (valueCount > 1) propertyString += ",\r\n";
							propertyName = (String)cte.nextElement();
							// grab the next property in the list.
							pp = (PropertyValue)cv.members.get(propertyName);
							// format the property based on type
							propertyValue = formatJsonProperty(pp, "    ");
							// then add the property
							propertyString += propertyValue;
							valueCount++;
						}
						// close the complex type
						propertyString += "\r\n  }\r\n";
					}
					else if (complexProperties.get(propertyName) instanceof PropertyValue) {
						// if a previous property exists, then add it
						if (propertyString.length() > 0)
							propertyString += ",";
						// this is not a complex type
						pp = (PropertyValue)complexProperties.get(propertyName);
						propertyString += "\r\n  \"" + pp.name + "\": " + pp.value + "\r\n";
					}
				}

				// final post data
				postData = "{\r\n" + propertyString;
				
				// add the linking info
				if (!StringUtil.isEmpty(links) && !StringUtil.isEmpty(propertyString))
					postData += ((propertyString.length() > 0) ? "," : "") + "\r\n";
				postData += (StringUtil.isEmpty(links)) ? "" : links;
				
				postData += "\r\n}";
			}
		}

		// send the request to ruquest type
		ODataResponseParser odParser = new ODataResponseParser(params);
		// An insert response holds one entry, so the root element is skipped.
		odParser.ignoreRoot = true;
		
		if (!StringUtil.isEmpty(params.getProperty("collectionformat")))
			// user is telling us how to write out collections
			odParser.format2 = params.getProperty("collectionformat").toLowerCase();
		
		if (callingRequestType.equals("POST"))
			// request type of POST
			sendPost(url, postData, req, odParser);
		else {
			// set the "X-HTTP-Method" header
			req.setHeader("x-http-method", callingRequestType);
			sendPost(url, postData, req, odParser);
		}
			
		// determine if we need to capture the etag value
		if (req.getResponseHeaders().containsKey("etag")) {
			// A returned ETag is kept so a later update or delete can send it in If-Match.
			params.setProperty("entry:entry@etag", (String)req.getResponseHeaders().get("etag"));
		}

		//write the id returned from the odata system
		if (req.getStatusLine().endsWith("204 No Content")) {
			if (req.getResponseHeaders().containsKey("odata-entityid")) {
				// this is an odata 3/4 return attribute
				params.setProperty("entry:id", (String)req.getResponseHeaders().get("odata-entityid"));
			}
			params.flush();
		}
		else {
			// Any other status needs a body to parse, so an empty body is reported as a failure
			// with the decoded URL.
			if (req.getResponseBody() == null || req.getResponseBody().equals("")) {
				throw new ServiceRuntimeException("Unable to post data to " + urlDecode(url) + "\r\n" + req.getResponseBody());
			}
			// let the odata response parser finish
			odParser.finish();
		}
	}
	
	/**
	 * performs the odata service entity update operation
	 * @param requestType the request type.  Defaults to PATCH (OData 4.0+) or MERGE, but the user has the option to overide this.
	 * @throws ODataException
	 */
	public void update(String requestType) throws ODataException {
		// set the charset
		setCharset(params.getProperty("charset"));
		
		// generate the webrequest to be used
		HttpRequest req = new HttpRequest(params.getConnection(), getKeepAliveId(params));
		
		// default the format to atom
		if (format.equals("")) {
			format = "ATOM";
		}
		
		// set the callingRequesType to MERGE/PATCH if the user has not specified a specific type.
		String callingRequestType = "";
		if (StringUtil.isEmpty(requestType)) {
			// Without an explicit type, 4.0+ updates use PATCH and earlier versions use MERGE. An
			// unset version counts as earlier.
			if (this.version >= 4.0)
				// OData >= 4.0
				callingRequestType = "PATCH";
			else
				// OData < 4.0
				callingRequestType = "MERGE";
		}
		else {
			callingRequestType = requestType.toUpperCase();
		}
		
		String url = "";
		// The id property must be the full entity URL, because it is validated as an http URL and
		// used directly.
		if (!StringUtil.isEmpty(params.getProperty("id"))) {
			// generate the odata url
			url = validateUrl(params.getProperty("id"));
			
			// append the any custom url prameters
			if (!StringUtil.isEmpty(params.getProperty("customurlparams")))
				url = url + "?" + params.getProperty("customurlparams");
		}
		else {
			throw new ServiceRuntimeException("You must specify the id in order to perform an update operation.");
		}
		
		// Add ODATA headers.
		setAcceptHeader(req);
		setVersionHeaders(req);
		addCustomHeaders(req);
		
		// set the content type based on the format
		if (format.equals("JSON")) {
			req.setContentType("application/json");
		}
		else {
			req.setContentType("application/xml");
		}
				
		// ETags are on by default. Without a stored etag the wildcard "*" matches any current
		// version, so the update applies unconditionally.
		boolean bUseETags = true;
		if (!StringUtil.isEmpty(params.getProperty("useetags"))) {
			bUseETags = BooleanParser.parse(params.getProperty("useetags"));
		}
		
		if (bUseETags) {
			if (!StringUtil.isEmpty(params.getProperty("etag"))) {
				// load the etag from the property
				req.setHeader("If-Match", params.getProperty("etag"));
			}
			else {
				// wildcard is used for the etag
				req.setHeader("If-Match", "*");
			}
		}
		
		// load the properties into the various lists.
		loadProperties();
		
		// load the postdata property value so we can us
		String postData = params.getProperty("postdata");
		if (postData == null)
			postData = "";

		String links = buildLinks(params, format);
		
		// Set the content-type which is either ATOM or JSON
		if (format.equals("ATOM"))
			req.setContentType("application/atom+xml");
		else
			req.setContentType("application/json");
		
		// generate the postdata based on the record fields and type of format
		if (StringUtil.isEmpty(postData)) {
			if (format.equals("ATOM")) {
				Enumeration e = properties.keys();
				String propertyValue = "";
				String postDataHeader = "";
				String propertyString = "";
				String complexPropertyString = "";
				while (e.hasMoreElements()) {
					String propertyName = (String)e.nextElement();
					
					// grab the next property in the list.
					PropertyValue pp = (PropertyValue)properties.get(propertyName);
					
					if (pp.type.startsWith("#Collection(")) {
						// the property is a Collection. ...add the property with it's complex type
						propertyString += pp.value + "\r\n";
					}
					else {
						// format the property based on type
						propertyValue = formatAtomProperty(pp, "      ");
						// then add the property
						propertyString += propertyValue;
					}
				}
				
				// now render all the complex types
				Enumeration ct = complexProperties.keys();
				PropertyValue pp;
				while (ct.hasMoreElements()) {
					String propertyName = (String)ct.nextElement();
					// grab the next property in the list.
					if (complexProperties.get(propertyName) instanceof ComplexValue) {
						// this is a true complex type
						ComplexValue cv = (ComplexValue)complexProperties.get(propertyName);
						Enumeration cte = cv.members.keys();
						// start the complex type
						complexPropertyString += "      <d:" + cv.name + " m:type=\"" + (this.version >= 4 ? "#" : "") + cv.typeName + "\">\r\n";
						
						while (cte.hasMoreElements()) {
							// look for next property and add them
							propertyName = (String)cte.nextElement();
							
							// grab the next property in the list.
							pp = (PropertyValue)cv.members.get(propertyName);
							
							// format the property based on type
							propertyValue = formatAtomProperty(pp, "        ");
							// then add the property
							complexPropertyString += propertyValue;
						}
						// end the complex type
						complexPropertyString += "      </d:" + cv.name + ">\r\n";
					}
					else if (complexProperties.get(propertyName) instanceof PropertyValue) {
						pp = (PropertyValue)complexProperties.get(propertyName);
						complexPropertyString += "      <d:" + pp.name + " m:type=\"" + (this.version >= 4 ? "#" : "") + pp.type + "\">";
						complexPropertyString += pp.value;
						complexPropertyString += "</d:" + pp.name + ">\r\n";
					}
				}

				String dNamespace = odataNamespace;
				if (this.version < 4) {
					dNamespace = dataServicesNamespace;
				}
				postDataHeader = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n<entry xmlns:d=\"" + dNamespace + (this.version >= 4 ? "/data" : "") + "\"\r\n  xmlns:m=\"" + dNamespace + "/metadata\"\r\n  xmlns=\"http://www.w3.org/2005/Atom\">\r\n";
				// The ATOM update body names the target entity by its id URL, escaped for XML.
				postDataHeader += "  <id>" + StringUtil.escapeXml(params.getProperty("id")) + "</id>\r\n";
				postDataHeader += "  <category scheme=\"" + dNamespace + "/scheme\" term=\"" + StringUtil.escapeXml(params.getProperty("schemanamespace") + "." + params.getProperty("entityname")) + "\" />\r\n";
				postDataHeader += (StringUtil.isEmpty(links)) ? "" : links + "\r\n";
				postDataHeader += "  <content type=\"application/xml\">\r\n    <m:properties>\r\n";
				
				// final post data
				postData = postDataHeader + propertyString + complexPropertyString + "    </m:properties>\r\n  </content>\r\n</entry>";
			}
			else {
				Enumeration e = properties.keys();
				String propertyValue = "";
				String propertyString = "";
				
				// first check if they don't want to pass in a type
				if (!StringUtil.toBoolean(params.getProperty("excludeType"), false)) {
					if (this.version >= 4.0)
						propertyString += "  \"@odata.type\": " + StringUtil.jsonQuote("#" + params.getProperty("schemanamespace") + "." + params.getProperty("entityname"));
					else if (this.version >= 3.0)
						propertyString += "  \"odata.type\": " + StringUtil.jsonQuote(params.getProperty("schemanamespace") + "." + params.getProperty("entityname"));

					// Only 4.0+ JSON updates carry @odata.id, and only when the type annotation is
					// included.
					if (this.version >= 4.0)
						propertyString += ",\r\n  \"@odata.id\": " + StringUtil.jsonQuote(url);
				}
				
				while (e.hasMoreElements()) {
					String propertyName = (String)e.nextElement();
					// grab the next property in the list.
					PropertyValue pp = (PropertyValue)properties.get(propertyName);
					
					// if a previous property exists, then add it
					if (propertyString.length() > 0)
						propertyString += ",";
					
					if (pp.type.startsWith("#Collection(")) {
						// the property is a Collection. ...add the property with it's complex type
						propertyString += "\r\n  \"" + pp.name + "\": " + pp.value;
					}
					else {
						// format the property based on type
						propertyValue = formatJsonProperty(pp, "  ");
						// then add the property
						propertyString += "\r\n" + propertyValue;
					}
				}
				
				// now render all the complex types
				Enumeration ct = complexProperties.keys();
				PropertyValue pp;
				while (ct.hasMoreElements()) {
					String propertyName = (String)ct.nextElement();
					// grab the next property in the list.
					if (complexProperties.get(propertyName) instanceof ComplexValue) {
						// this is a true complex type
						ComplexValue cv = (ComplexValue)complexProperties.get(propertyName);
						Enumeration cte = cv.members.keys();
						
						// if a previous property exists, then add it
						if (propertyString.length() > 0)
							propertyString += ",";
						
						// start the complex type
						propertyString += "\r\n  \"" + cv.name + "\": {\r\n";
						int valueCount = 1;
						while (cte.hasMoreElements()) {
							// look for next property and add them
							if (valueCount > 1) propertyString += ",\r\n";
							propertyName = (String)cte.nextElement();
							// grab the next property in the list.
							pp = (PropertyValue)cv.members.get(propertyName);
							// format the property based on type
							propertyValue = formatJsonProperty(pp, "    ");
							// then add the property
							propertyString += propertyValue;
							valueCount++;
						}
						// close the complex type
						propertyString += "\r\n  }\r\n";
					}
					else if (complexProperties.get(propertyName) instanceof PropertyValue) {
						// if a previous property exists, then add it
						if (propertyString.length() > 0)
							propertyString += ",";
						// this is not a complex type
						pp = (PropertyValue)complexProperties.get(propertyName);
						propertyString += "\r\n  \"" + pp.name + "\": " + pp.value + "\r\n";
					}
				}

				// final post data
				postData = "{\r\n" + propertyString;
				
				// add the linking info
				if (!StringUtil.isEmpty(links) && !StringUtil.isEmpty(propertyString))
					postData += ((propertyString.length() > 0) ? "," : "") + "\r\n";
				postData += (StringUtil.isEmpty(links)) ? "" : links;
				
				postData += "\r\n}";
			}
		}
		
		// send the request to ruquest type
		if (callingRequestType.equals("POST")) {
			// request type of POST
			sendPost(url, postData, req, null);
		}
		else {
			// set the "X-HTTP-Method" header
			req.setHeader("x-http-method", callingRequestType);
			sendPost(url, postData, req, null);
		}
		
		// write the success value to the output stream
		params.setProperty("success", "true");
		// The id is written back so the output carries the updated entity's id.
		params.setProperty("id", params.getProperty("id"));
		params.flush();
	}
	
	/**
	 * performs the odata service entity delete operation
	 * @param requestType the request type.  Typically this is Delete or DELETE, but the user has the option to overide this.
	 * @throws ODataException
	 */
	public void delete(String requestType) throws ODataException {
		// set the charset
		setCharset(params.getProperty("charset"));
		
		// generate the webrequest to be used
		HttpRequest req = new HttpRequest(params.getConnection(), getKeepAliveId(params));
		
		// set the callingRequesType to DELETE if the user has not specified a specific type.
		String callingRequestType = "";
		if (StringUtil.isEmpty(requestType)) {
			callingRequestType = "DELETE";
		}
		else {
			callingRequestType = requestType.toUpperCase();
		}
			
		String url = "";
		if (!StringUtil.isEmpty(params.getProperty("id"))) {
			// generate the odata url
			url = validateUrl(params.getProperty("id"));
			
			// append the any custom url prameters
			if (!StringUtil.isEmpty(params.getProperty("customurlparams")))
				url = url + "?" + params.getProperty("customurlparams");
		}
		else {
			throw new ServiceRuntimeException("You must specify the id in order to perform a delete operation.");
		}
		
		// Add ODATA headers.
		setVersionHeaders(req);
		addCustomHeaders(req);
				
		// Delete uses the same If-Match rule as update: the stored etag, or "*" when there is
		// none.
		boolean bUseETags = true;
		if (!StringUtil.isEmpty(params.getProperty("useetags"))) {
			bUseETags = BooleanParser.parse(params.getProperty("useetags"));
		}
		
		if (bUseETags) {
			if (!StringUtil.isEmpty(params.getProperty("etag"))) {
				// load the etag from the property
				req.setHeader("If-Match", params.getProperty("etag"));
			}
			else {
				// wildcard is used for the etag
				req.setHeader("If-Match", "*");
			}
		}
		
		// send the request to ruquest type
		if (callingRequestType.equals("POST")) {
			// request type of POST
			sendPost(url, "", req, null);
		}
		else {
			// set the "X-HTTP-Method" header
			req.setHeader("x-http-method", callingRequestType);
			sendPost(url, "", req, null);
		}

		// write the success value to the output stream
		params.setProperty("success", "true");
		params.setProperty("id", params.getProperty("id"));
		params.flush();
	}
	
	/**
	 * performs the service batch operation.  POST data is to be sent in under the name of postdata
	 * @throws ODataException
	 */
	public void batch() throws ODataException {
		// generate the webrequest to be used
		HttpRequest req = new HttpRequest(params.getConnection(), getKeepAliveId(params));
		
		// Add Any Custom headers headers.
		addCustomHeaders(req);
				
		// generate the odata url
		String url = "";
		if (!StringUtil.isEmpty(this.serviceUrl)) {
			// we have the actual url to be used.
			url = this.serviceUrl + ((this.serviceUrl.endsWith("/")) ? "" : "/") + "$batch";
		}
		else {
			// not sure what the url is at this time. Resort to using the url entered by the user.
			url = params.getProperty("url") + ((params.getProperty("url").endsWith("/")) ? "" : "/") + "$batch";
		}
		
		// append the any custom url prameters
		if (!StringUtil.isEmpty(params.getProperty("customurlparams")))
			url = url + "?" + params.getProperty("customurlparams");
		
		// Continue-on-error is off unless set. The Prefer header is sent only for 4.0+, but the
		// per-part handling below honours the flag for any version.
		boolean bContinueOnError = false;
		// check to see if the user selected to continue processing batch items when an error was encountered
		if (!StringUtil.isEmpty(params.getProperty("continueonerror")))
			bContinueOnError = StringUtil.toBoolean(params.getProperty("continueonerror"), false);
		
		// Add ODATA headers.
		setVersionHeaders(req);
		
		// set the odata.continue-on-error preference header.
		if (this.version >= 4.0 && bContinueOnError)
			req.setHeader("Prefer", "odata.continue-on-error=\"true\"");
		
		// load the postdata property value so we can us
		String postData = params.getProperty("postdata");
		
		// get the specified batchid
		String batchId = params.getProperty("batchid");
		
		// set the content-type to be multi-part.
		req.setContentType("multipart/mixed; boundary=batch_" + batchId);
		
		// send the batch data to the $BATCH url
		sendPost(url, postData, req, null);

		// parse each item in the batch response

		// grab the response body for parsing
		String responseBody = req.getResponseBody();
		// When a charset is given, the raw bytes are decoded again in that charset. This replaces
		// the body text the request already decoded.
		if (!StringUtil.isEmpty(params.getProperty("charset")))
			responseBody = StringUtil.decodeBytes(req.getResponseBytes(), params.getProperty("charset"));
		
		MultipartParser parser = new MultipartParser();
		parser.parse(responseBody);
		parser.finish();

		// the file format is specified in each item in the batch. However it could be a mixture of more than one 
		// format in the same batch.
		String tempFormat = "";
		Vector parts = new Vector();
		// Pass one only gathers the part bodies and picks the format. Pass two parses them, so
		// every part is handled with the same format.
		for (int i = 0; i < parser.partCount(); i++) {
			String xmlContent = StringUtil.asString(parser.getPart(i));
			String lines[] = StringUtil.split(xmlContent, "\r\n");
			for (int n = 0; n < lines.length; n++) {
				// Only the first Content-Type line that mentions atom, xml or json sets the
				// format. That format then applies to every part, including later parts that may
				// declare a different type.
				if (tempFormat.equals("")) {
					// make sure to capture the correct format before proceeding
					if (lines[n].startsWith("Content-Type:")) {
						// this will be the ODATA data format.
						if (lines[n].indexOf("atom") > 0 || lines[n].indexOf("xml") > 0) {
							// either atom or type based xml format
							tempFormat = "XML";
						}
						
						// This check runs after the XML check, so a header that matches both ends
						// as JSON.
						if (lines[n].indexOf("json") > 0) {
							// json format found.
							tempFormat = "JSON";
						}
					}
				}
			}
			
			// Only grab the data passed the "\r\n\r\n" mark.
			if (xmlContent.indexOf("\r\n\r\n") > -1) {
				// Two is added rather than four, so each stored part keeps one leading CRLF from
				// the blank line after its headers. A part holding only that separator is
				// therefore stored as "\r\n", which the empty check in the second loop treats as
				// "no records".
				parts.add(xmlContent.substring(xmlContent.indexOf("\r\n\r\n") + 2));
			}
		}
		// Done gathering all parts; process them one by one
		for (int i = 0; i < parts.size(); i++) {
			// each part is parsed on its own
			ODataResponseParser oParser = new ODataResponseParser(params);
			oParser.setFormat(tempFormat);

			String xmlContent = (String)parts.elementAt(i);
			String emsg = extractErrorMessage(xmlContent, tempFormat);
			// With continueonerror, each failing part is written out as error_message and
			// processing moves on. Without it, the first failing part throws and no later part is
			// parsed.
			if (!StringUtil.isEmpty(emsg) && bContinueOnError) {
				params.setProperty("error_message", emsg);
				params.flush();
			}
			else if (!StringUtil.isEmpty(emsg)){
				throw new ServiceRuntimeException(emsg);
			}
			else {
				if (StringUtil.isEmpty(xmlContent) || xmlContent.equals("\r\n")) {
					// no records returned for this part, so report success to the sending connector.
					params.setProperty("success", "true");
					params.flush();
				}
				else {
					// Each part's body is parsed as a single result, so the JSON root wrapper is
					// skipped.
					oParser.ignoreRootJson = true;
					oParser.setRawValue(xmlContent);
					oParser.finish();
				}
			}
		}
	}
	
	/**
	 * retrieves the navigation links of the passed in entity.
	 * @throws ODataException
	 */
	public void addLink(String strFrmId, String strToId) throws ODataException {
		// generate the webrequest to be used
		HttpRequest req = new HttpRequest(params.getConnection(), getKeepAliveId(params));
		
		// Add custom headers.
		addCustomHeaders(req);
		
		// A slash is added so "$links" is appended as its own path segment.
		if (!strFrmId.endsWith("/"))
			strFrmId += "/";
		
		// form the custom url
		String strUrl = (strFrmId + "$links/" + strToId);
		
		// create the responder object
		LinkResponder lr = new LinkResponder(params);
		
		// grab the link content
		sendGet(strUrl, req, lr);
		
		// ensure we close the link successfully
		lr.finish();
	}
	
	/**
	 * performs the odata service navigation set link operation.
	 * @throws ODataException
	 */
	public void setLink(String strFrmId, String strToId, String strLinkSet) throws ODataException {
		// set the charset
		setCharset(params.getProperty("charset"));
		
		// generate the webrequest to be used
		HttpRequest req = new HttpRequest(params.getConnection(), getKeepAliveId(params));
		
		// Atom Format
		req.setContentType("application/xml");
		
		// Add custom headers.
		addCustomHeaders(req);
		
		if (!strFrmId.endsWith("/"))
			strFrmId += "/";
		
		// form the custom url
		String strUrl = (strFrmId + "$links/" + strLinkSet);
		
		String dNamespace = odataNamespace;
		if (this.version < 4) {
			dNamespace = dataServicesNamespace;
		}
		// The link body is a single uri element in the version's namespace, holding the target
		// entity URL.
		String postData = "<uri xmlns=\"" + dNamespace + "\">" + strToId + "</uri>";
		
		// grab the link content
		sendPost(strUrl, postData, req, null);

		// write the success value to the output stream
		params.setProperty("success", "true");
		params.flush();
	}
	
	/**
	 * performs the odata service navigation remove link operation.
	 * @throws ODataException
	 */
	public void removeLink(String strFrmId, String strToId) throws ODataException {
		// set the charset
		setCharset(params.getProperty("charset"));
		
		// generate the webrequest to be used
		HttpRequest req = new HttpRequest(params.getConnection(), getKeepAliveId(params));
		
		// Atom Format
		req.setContentType("application/xml");
		
		// Add custom headers.
		addCustomHeaders(req);
		
		if (!strFrmId.endsWith("/"))
			strFrmId += "/";
		
		// form the custom url
		String strUrl = (strFrmId + "$links/");
		
		if (strToId.endsWith("/")) {
			// remove the trailing /
			strToId = strToId.substring(0, strToId.length() - 1);
		}
		
		// For a full URL, only the last path segment is kept as the link key. For example,
		// ".../People(1)/" becomes "People(1)".
		if (strToId.startsWith("http")) {
			// grab the id that is at the end of the url
			int attemptedIndex = strToId.lastIndexOf('/');
			strToId = strToId.substring(attemptedIndex + 1, strToId.length()); // grabbing ending id.
		}
		
		// build the url
		strUrl += strToId;
		
		req.setTargetUrl(strUrl);
		
		// write the success value to the output stream
		params.setProperty("success", "true");
		params.flush();
	}
	
	/**
	 * validates the passed in url to ensure it is an http web address
	 * @param url
	 * @return
	 * @throws ODataException
	 */
	private String validateUrl(String url) throws ODataException {
		// validate the url
		if (url.toLowerCase().indexOf("https://") == -1 && url.toLowerCase().indexOf("http://") == -1) {
			throw new ServiceRuntimeException("The url must be a valid http or https url.");
		}
		return url;		
	}	
	
	/**
	 * builds the entire odata url based on the request type.
	 * @param url the odata service url.
	 * @param requestType the request type.  Valid types include metadata, insert, search, id and entityhref.
	 * @return a built OData url based on the url and request type.
	 * @throws ODataException
	 */
	public String buildUrl(String url, String requestType) throws ODataException {
		String newUrl = "";
		// validate the url first
		url = validateUrl(url);

		// make sure we make calls with urls in the correct manner if the url is being passed with
		// the parameters attached.
		if (!url.endsWith("/") && !requestType.equals("id") && !requestType.equals("entityhref")) {
			url = url + "/";
		}

		if (requestType.equals("metadata")) {
			// we are only going to fetch the metadata xml file and format it properly
			newUrl = (url + "$metadata");
			
			// append the any custom url prameters
			if (!StringUtil.isEmpty(params.getProperty("customurlparams")))
				newUrl = newUrl + "?" + params.getProperty("customurlparams");
		}
		else if (requestType.equals("insert")) {
			// insert record into specified odata entity
			
			// ensure the entityset is URL encoded.
			newUrl = url + urlEncode(params.getProperty("entityset"));
			
			// append the any custom url prameters
			if (!StringUtil.isEmpty(params.getProperty("customurlparams")))
				newUrl = newUrl + "?" + params.getProperty("customurlparams");
		}
		else if (requestType.equals("search") || requestType.equals("id") || requestType.equals("entityhref")) {
			if (!StringUtil.isEmpty(params.getProperty("directurl"))) {
				// use the user specified url
				newUrl = validateUrl(params.getProperty("directurl"));
			}
			else {
				// directurl is not set. so build the url based on the params user has set
				String xvalue = "";
				if (!StringUtil.isEmpty(params.getProperty("expand"))) {
					xvalue = params.getProperty("expand");
					// if the value starts with Inline, strip the Inline prefixes to get just the entity names.
					if (xvalue.startsWith("Inline")) {
						// strip off the Inline part.
						xvalue = xvalue.substring(6, xvalue.length());
						xvalue = StringUtil.replaceAll(xvalue, ",Inline", "");
					}
				}
				
				String count = params.getProperty("count");
				
				if (requestType.equals("id")) {
					// the id url is used as is, so no query options are added
					newUrl = url + "?";
				}
				else {
					// build the url according to user's parameters
					String entityName = "";
					if (requestType.equals("entityhref")) {
						// use the entity href url passed in
						entityName = url;
					}
					else {
						// grab the entity set name.
						if (StringUtil.isEmpty(params.getProperty("entityset")))
							throw new ServiceRuntimeException("Either specify a directurl, or enter the entityset and url to the Odata services file.");
						else
							entityName = params.getProperty("entityset");
						
						// ensure the entityset is URL encoded.
						entityName = urlEncode(entityName);
						
						// build the odata url
						entityName = url + entityName;
					}
					
					// With countonly the URL ends "/$count?"; only the select and filter options
					// follow, orderby, skip, top and expand are suppressed.
					if (!StringUtil.isEmpty(count) && count.toLowerCase().equals("countonly"))
						newUrl = entityName + "/" + "$count?";
					else 
						newUrl = entityName + "?";

					if (!StringUtil.isEmpty(count) && count.toLowerCase().equals("inlinecount")) {
						if (this.version >= 4) {
							// odata 4.0+
							newUrl += "$count=true&";
						}
						else {
							// odata 3.0-
							newUrl += "$inlinecount=allpages&";
						}
					}

					if (!StringUtil.isEmpty(params.getProperty("select"))) {
						// only use the select list when it is shorter than 1000 characters
						if (params.getProperty("select").length() < 1000) {
							newUrl += "$select=" + urlEncode(StringUtil.replaceAll(params.getProperty("select"), " ", ""))  + "&";
						}
					}

					if (!StringUtil.isEmpty(params.getProperty("filter"))) {
						// add the filter criteria
						newUrl += "$filter=" + urlEncode(params.getProperty("filter")) + "&";
					}

					if (!StringUtil.isEmpty(params.getProperty("orderby")) && (StringUtil.isEmpty(count) || !count.toLowerCase().equals("countonly"))) {
						// add the orderby selection
						newUrl += "$orderby=" + urlEncode(params.getProperty("orderby"))  + "&";
					}

					if (!StringUtil.isEmpty(params.getProperty("skip")) && (StringUtil.isEmpty(count) || !count.toLowerCase().equals("countonly"))) {
						newUrl += "$skip=" + urlEncode(StringUtil.replaceAll(params.getProperty("skip"), " ", "")) + "&";
					}

					if (!StringUtil.isEmpty(params.getProperty("top")) && (StringUtil.isEmpty(count) || !count.toLowerCase().equals("countonly"))) {
						newUrl += "$top=" + urlEncode(StringUtil.replaceAll(params.getProperty("top"), " ", "")) + "&";
					}
				}
				
				// append the any linked Entities via the expand property.
				if (!StringUtil.isEmpty(xvalue) && (StringUtil.isEmpty(count) || !count.toLowerCase().equals("countonly")))
					newUrl += "$expand=" + urlEncode(xvalue) + "&";
					
				// add a custom query options
				if (!StringUtil.isEmpty(params.getProperty("customqueryoptions"))) {
					String customQueryOptions = params.getProperty("customqueryoptions");
					
					// check for the &, which denotes beginning of value and remove
					if (customQueryOptions.startsWith("&")) {
						// remove the first & and then append.
						customQueryOptions = customQueryOptions.substring(1);
					}
					// append the custom parameter to the url
					newUrl += customQueryOptions;
				}

				// append the any custom url prameters
				if (!StringUtil.isEmpty(params.getProperty("customurlparams")))
					newUrl = newUrl + params.getProperty("customurlparams");
				
				// The skip token is appended unchanged, so it must carry its own "$skiptoken="
				// prefix.
				if (!StringUtil.isEmpty(params.getProperty("skiptoken")))
					// also append the skip token
					newUrl += params.getProperty("skiptoken");	
					
				// remove the last ampersand
				if (newUrl.endsWith("&")) {
					// remove it
					newUrl = newUrl.substring(0, newUrl.length() - 1);
				}
			}
		}

		return newUrl;
	}
	
	/**
	 * performs the URL encoding of passed in value.
	 * @param dataString the string to be URL encoded.
	 * @return an encoded string of the passed in value
	 * @throws ODataException
	 */
	private String urlEncode(String dataString) throws ODataException {
		UrlCodec codec = new UrlCodec();
		// Both helpers use the same mode, so urlDecode reverses urlEncode.
		codec.setMode(3);
		codec.setInput(dataString);
		codec.encode();
		return StringUtil.asString(codec.getOutput());
	}
	
	/**
	 * performs the URL decoding of passed in value.
	 * @param dataString the string to be URL decoded.
	 * @return a decoded string of the passed in value
	 * @throws ODataException
	 */
	private String urlDecode(String dataString) throws ODataException {
		UrlCodec codec = new UrlCodec();
		codec.setMode(3);
		codec.setEncodedInput(dataString);
		codec.decode();
		return StringUtil.asString(codec.getDecodedOutput());
	}
	
	/**
	 * performs the get operation and put the results into the passed in parser.
	 * @param url the url to be requested.
	 * @throws ODataException
	 */
	private void sendGet(String url, HttpRequest req, ResponseHandler results) throws ODataException {	
		// set the target url
		req.setUrl(url);
		try {
			// add any cookies passed in from the calling connector
			String cookies = this.params.getProperty("cookies");
			if (!StringUtil.isEmpty(cookies)) {
				// format should be like so:  "SPOIDCRL=" + token
				int idxCookie = cookies.indexOf("SPOIDCRL=");
				if (idxCookie > -1) {
					req.addCookie("SPOIDCRL", cookies.substring(idxCookie + 9));
				}
			}

			// populate token information
			if (!StringUtil.isEmpty(this.params.getProperty("token")) ||
			    !StringUtil.isEmpty(this.params.getProperty("oauthaccesstoken"))) {
				// credentials token found, so use that instead of what the user has entered from the connection dialog.
				AuthContext authContext = params.getAuthContext();
				StringUtil.configureAuth(params.getConnection(), authContext, false);
				AuthHelper.prepare(authContext);
				TokenHandler h = TokenHandler.forContext(authContext);
				
				// the following flag is to accommodate server variations in bearer formatting.  Some expect the lower case "b"
				// and some upper case "B"
				boolean lowerBearer = StringUtil.toBoolean(this.params.getProperty("UseLowerCaseForBearerToken"), false);
				String bearer = AuthHelper.buildHeader(h, "GET", url);
				if (lowerBearer && bearer.startsWith("Bearer")) {
					// user wants lower case
					bearer = "b" + bearer.substring(1);
				}
				req.setHeader("Authorization", bearer);
			}
			
			// The handler is attached before execute so it can receive the response while it is
			// read.
			if (results != null) {
				// wrap the parser in the batch handler
				BatchPartSender bps = new BatchPartSender(results, req);
				bps.send(this.charset);
			}
			req.execute();
		}
		catch (Exception ex) {
			String errorMessage = StringUtil.exceptionText(ex);
			// An "Interrupted." error is swallowed, so the caller carries on as if the request
			// succeeded.
			if (!errorMessage.equals("Interrupted.")) {
				// check the error stream to see if there was a desciption of the error and append to the message
				String eMessage = extractErrorMessage(req.getResponseBody(), req.getContentType());
				// A server error body is preferred over the exception text, but only when a
				// message can be pulled out of it.
				if (StringUtil.isEmpty(req.getResponseBody()) || eMessage.equals(""))
					throw new ServiceRuntimeException(errorMessage);
				else
					throw new ServiceRuntimeException(eMessage);
			}
		}
		finally {
			// The request is closed here only when it reports not open. Keep-alive connections
			// stay with the request object.
			if (!req.isOpen())
				req.close();
		}
	}

	/**
	 * performs the HTTP web post.
	 * @param url the url to be posted
	 * @param postData the data to be posted to the passed in url 
	 */
	private void sendPost(String url, String postData, HttpRequest req, ResponseHandler results) throws ODataException {	
		try {
			if (!StringUtil.isEmpty(this.params.getProperty("token")) ||
			    !StringUtil.isEmpty(this.params.getProperty("oauthaccesstoken"))) {
				// credentials token found, so use that instead of what the user has entered from the connection dialog.
				AuthContext authContext = params.getAuthContext();
				authContext.setConnection(params.getConnection());
				AuthHelper.prepare(authContext);
				TokenHandler h = TokenHandler.forContext(authContext);
				// Unlike sendGet, POST also loads token state from the context before the
				// Authorization header is built.
				h.loadFrom(params);

				req.setHeader("Authorization", AuthHelper.buildHeader(h, "POST", url));
			}

			req.setUrl(url);
			req.setBody(postData);
			if (results != null) {
				// wrap the parser in the batch handler
				BatchPartSender bps = new BatchPartSender(results,req);
				bps.send(this.charset);
			}
			// The body and handler must be set before send, because send both transmits and reads
			// the response.
			req.send(url);
		}
		catch (Exception ex) {
			String errorMessage = StringUtil.exceptionText(ex);
			if (!errorMessage.equals("Interrupted.")) {
				// check the error stream to see if there was a desciption of the error and append to the message
				String contentType = (StringUtil.isEmpty(req.getContentType())) ? this.format.toLowerCase() : req.getContentType();
				String eMessage = extractErrorMessage(req.getResponseBody(), contentType);
				if (StringUtil.isEmpty(req.getResponseBody()) || eMessage.equals(""))
					throw new ServiceRuntimeException(errorMessage);
				else
					throw new ServiceRuntimeException(eMessage);
			}
		}
		finally {
			if (!req.isOpen())
				req.close();
		}
	}

	/**
	 * sets the current supported character set.  This is mainly for POST operations.
	 * @param charset the character set to be used (example: utf-8).
	 */	
	private void setCharset(String charset) {
		if (!StringUtil.isEmpty(charset))
			this.charset = charset;
	}
	
	/**
	 * extracts the user friendly error message from the passed in error stream.
	 * @param errorStream the content that came back from the server upon an error.
	 * @return a user friendly error message.
	 */
	private String extractErrorMessage(String errorStream, String contentType) {
		String userMessage = "";

		try {
			// some odata services send error messages even in XML format, so we need to validate before
			// we assume anything.
			if (!StringUtil.isEmpty(contentType) && contentType.toLowerCase().contains("json")) {
				// found JSON error message
				JsonDocument jstr = new JsonDocument();
				jstr.load(errorStream);
				// Before 4.0 the error sits under "odata.error" with message/value. From 4.0 it
				// sits under "error" with message directly.
				if (this.version < 4) {
					// odata 3.0
					if (jstr.exists("/json/odata.error/message/value")) {
						jstr.remove("/json/odata.error/message/value");
						userMessage = "Server reported error: " + unquote(StringUtil.toText(jstr.getText()));
						if (jstr.exists("/json/odata.error/innererror/value")) {
							jstr.remove("/json/odata.error/innererror/value");
							if (!StringUtil.isEmpty(jstr.getText()))
								userMessage += " Inner Exception: " + unquote(StringUtil.toText(jstr.getText()));
						}
						else if (jstr.exists("/json/odata.error/innererror/message")) {
							jstr.remove("/json/odata.error/innererror/message");
							if (!StringUtil.isEmpty(jstr.getText()))
								userMessage += " Inner Exception: " + unquote(StringUtil.toText(jstr.getText()));
						}
					}
				}
				else {
					// odata 4.0
					if (jstr.exists("/json/error/message")) {
						jstr.remove("/json/error/message");
						userMessage = "Server reported error: " + unquote(StringUtil.toText(jstr.getText()));
						if (jstr.exists("/json/error/innererror/value")) {
							jstr.remove("/json/error/innererror/value");
							if (!StringUtil.isEmpty(jstr.getText()))
								userMessage += " Inner Exception: " + unquote(StringUtil.toText(jstr.getText()));
						}
						else if (jstr.exists("/json/error/innererror/message")) {
							jstr.remove("/json/error/innererror/message");
							if (!StringUtil.isEmpty(jstr.getText()))
								userMessage += " Inner Exception: " + unquote(StringUtil.toText(jstr.getText()));
						}
					}
				}
			}
			else {
				// assume the content to be an XML error message by default
				XmlDocument xdoc = new XmlDocument();
				xdoc.setOption("ResolveXPathOnSet=true");
				xdoc.load(errorStream);
				// XML messages from both levels are appended. An inner message without a top-level
				// one yields a string starting with " Inner Exception".
				if (xdoc.exists("/error/message")) {
					xdoc.removePath("/error/message");
					userMessage += "Server reported error: " + StringUtil.unescapeXml(xdoc.getValue());
				}
				if (xdoc.exists("/error/innererror/message")) {
					xdoc.removePath("/error/innererror/message");
					userMessage += " Inner Exception: " + StringUtil.unescapeXml(xdoc.getValue());
				}
			}
		}
		catch(Exception ex) {
			// either the errorstream was empty or the content was not valid
			// so, just ignore
		}
		return userMessage;
	}
	
	/**
	 * determines if the desired property list contains a null value or not.
	 * @param propertyList the property list to be looped through
	 * @return true if the set of properties includes one property that is flagged as being null, otherwise false.
	 */
	protected boolean hasNullProperty(PropertyList propertyList) {
		boolean isNullableValue = false;
		for (int i = 0; i < propertyList.getItems().size(); i++) {
			// Only the first "null" entry counts. If it is not "true", the loop stops, so a later
			// "null"="true" is ignored.
			if (propertyList.getName(i).equals("null")) {
				if (propertyList.getValue(i).equals("true"))
					isNullableValue = true;
				else
					break;
			}
		}
		return isNullableValue;
	}
	
	/**
	 * gather and appened any passed in links to the request.
	 * @param params the connector context that has all parameters passed into the connector.
	 * @param format the request type (ATOM or JSON)
	 * @return an odata Atom or JSON string containing all the link information to be tied to the request.
	 */
	private String buildLinks(ConnectorContext params, String format) throws ODataException {
		StringBuilder links = new StringBuilder();
		String link = "";
		
		// loop through the link entries
		int links_features = params.countOf("link");
		for (int i = 0; i < links_features; i++) {
			// loop through and append all the links
			if (links.length() > 0) {
				// ATOM links are newline-separated XML. JSON links are comma-separated members, so
				// each link must be a complete JSON "name": value pair.
				if (format.equals("ATOM"))
					links.append("\r\n");
				else
					links.append(",\r\n");
			}
			link = params.getIndexed("link", i);
			links.append(link);
		}
		return links.toString();
	}
	
	/**
	 * converts the passed in raw data into a property or complex type representation.
	 * @throws ODataException
	 */
	protected void loadProperties() throws ODataException {
		int ppItems = params.countOf("propertyname");
		int pvItems = params.countOf("propertyvalue");
		int ptItems = params.countOf("propertytype");

		// All three indexed lists must have the same length, because entry i of each describes one
		// property. Note that the counts in the message are joined with no separator: 2, 3 and 2
		// print as "232".
		if (ppItems == pvItems && pvItems == ptItems) {
			for (int i = 0; i < ppItems; i++) {
				// grab the next property in the list.
				PropertyValue pp = new PropertyValue();
				String ppName = params.getIndexed("propertyname", i);
				String ppType = params.getIndexed("propertytype", i);
				pp.value = params.getIndexed("propertyvalue", i);
				
				// check if it a collection. If so, then we don't need to parse directly, but will include the XML directly
				// in the proper storage list.
				if (ppType.indexOf("#Collection(") == 0) {
					// XML directly set here for arrays/collections. So bang it in and move to the next item.
					pp.name = ppName;
					pp.type = ppType;
					// A repeated collection name silently replaces the earlier entry, unlike
					// simple properties.
					properties.put(pp.name, pp);
				}
				else if (ppType.indexOf("Edm.") != 0 && ppName.indexOf('.') > 0) {
					// a member of a complex type: split the name into the complex type name and the member name.
					String tmpStr = ppType.substring(0, ppType.indexOf("Edm."));
					ComplexValue cv = new ComplexValue();
					if (ppName.startsWith(tmpStr)) {
						// After the prefix is stripped, the name must still contain a dot.
						// Otherwise indexOf gives -1: the member name becomes the whole remainder
						// and cv.name's substring throws.
						tmpStr = ppName.substring(tmpStr.length());
						pp.name = tmpStr.substring(tmpStr.indexOf('.') + 1);
						cv.name = tmpStr.substring(0, tmpStr.indexOf('.'));
					}
					else {
						pp.name = ppName.substring(ppName.indexOf('.') + 1);
						cv.name = ppName.substring(0, ppName.indexOf('.'));
					}
					pp.type = ppType.substring(ppType.indexOf("Edm."));

					// add the member to an existing complex type, or create a new one.
					if (complexProperties.containsKey(cv.name)) {
						// The same member twice in one complex value is rejected rather than
						// overwritten.
						if (((ComplexValue)complexProperties.get(cv.name)).members.containsKey(pp.name))
							throw new ServiceRuntimeException("Detected an attempt to insert an invalid Complex Type.");
						else
							((ComplexValue)complexProperties.get(cv.name)).members.put(pp.name, pp);
					}
					else {
						// The "- 1" drops the dot before "Edm.", so "NS.Addr.Edm.String" gives
						// "NS.Addr".
						cv.typeName = ppType.substring(0, ppType.indexOf("Edm.") - 1);
						cv.members.put(pp.name, pp);
						complexProperties.put(cv.name, cv);
					}
				}
				else if (ppType.indexOf("Edm.") != 0) {
					// this is a complexType that is not a property
					// but being flagged as a null field.
					if (format.equals("JSON"))
						pp.value = params.getIndexed("propertyvalue", i);
					pp.name = ppName;
					// This is a non-Edm type without a dotted name. It needs ".Edm." in the type:
					// "NS.Addr.Edm.String" gives "NS.Addr". Without it, substring throws.
					pp.type = ppType.substring(0, ppType.indexOf(".Edm."));
					complexProperties.put(pp.name, pp);
				}
				else {
					// not a complex type.
					pp.name = params.getIndexed("propertyname", i);
					pp.type = params.getIndexed("propertytype", i);
					// Duplicate simple property names are rejected. Complex-type entries are
					// checked separately above.
					if (properties.containsKey(pp.name))
						throw new ServiceRuntimeException("Two properties cannot have the same name.");
					else
						properties.put(pp.name, pp);
				}
			}
		}
		else {
			throw new ServiceRuntimeException("The number of property names, values, and types are not equal. " + ppItems + pvItems + ptItems);
		}
	}
	
	/**
	 * used for ATOM formatted requests (i.e. POSTS) to output a propert node based on it's type.
	 * @param pp the property and value to be formatted.
	 * @param indent the number of spaces to be inserted on the left side of the string.
	 * @return a fomatted XML named property and value.
	 * @throws ODataException
	 */
	private String formatAtomProperty(PropertyValue pp, String indent) throws ODataException {
		String propertyString = "";
		// An empty value is written as an explicit m:null element whatever the declared type. A
		// caller therefore cannot send an empty string.
		if (pp.value.equals("")) {
			propertyString = indent + "<d:" + pp.name + " m:null=\"true\"/>\r\n";
		}
		else if (pp.type.equals("Edm.String") || pp.type.equals("Edm.Binary") || pp.type.equals("Edm.Duration") || pp.type.equals("") || pp.type.equals("Edm.Decimal") || pp.type.equals("Edm.Double") || pp.type.equals("Edm.Single") || pp.type.equals("Edm.Guid") || pp.type.equals("Edm.Int16") || pp.type.equals("Edm.Int32") || pp.type.equals("Edm.Int64") || pp.type.equals("Edm.SByte") || pp.type.equals("Edm.Byte")) {
			propertyString = indent + "<d:" + pp.name + " m:type=\"" + pp.type + "\">" + StringUtil.escapeXml(pp.value) + "</d:" + pp.name + ">\r\n";
		}
		else if (pp.type.equals("Edm.Boolean")) {
			propertyString = indent + "<d:" + pp.name + " m:type=\"Edm.Boolean\">" + StringUtil.escapeXml(pp.value.toLowerCase()) + "</d:" + pp.name + ">\r\n";
		}
		else if (pp.type.equals("Edm.DateTime") || pp.type.equals("Edm.DateTimeOffset")) {
			String dt = formatDateTime(pp.value);
			propertyString = indent + "<d:" + pp.name + " m:type=\"" + pp.type + "\">" + StringUtil.escapeXml(dt) + "</d:" + pp.name + ">\r\n";
		}
		else if (pp.type.equals("Edm.Date")) {
			String dt = formatDate(pp.value);
			propertyString = indent + "<d:" + pp.name + " m:type=\"" + pp.type + "\">" + StringUtil.escapeXml(dt) + "</d:" + pp.name + ">\r\n";
		}
		else if (pp.type.equals("Edm.Time") || pp.type.equals("Edm.TimeOfDay")) {
			String dt = formatTime(pp.value);
			propertyString = indent + "<d:" + pp.name + " m:type=\"" + pp.type + "\">" + StringUtil.escapeXml(dt) + "</d:" + pp.name + ">\r\n";
		}
		else {
			throw new ServiceRuntimeException("The type " + pp.type + " is not a recognized type. Please choose from the available types listed on " + ((this.version >= 4) ?  "http://docs.oasis-open.org/odata/odata/v4.0/odata-v4.0-part3-csdl.html" : "http://www.odata.org/documentation/odata-version-3-0/common-schema-definition-language-csdl"));
		}
		return propertyString;
	}
	
	/**
	 * used for JSON formatted requests to output a passed in property node based on it's type.
	 * @param pp the property and value to be formatted.
	 * @param indent the number of spaces to be inserted on the left side of the string.
	 * @return a fomatted JSON named property and value.
	 * @throws ODataException
	 */
	private String formatJsonProperty(PropertyValue pp, String indent) throws ODataException {
		String propertyString = "";
		// An empty value becomes JSON null for every type, including Edm.String.
		if (pp.value.equals("")) {
			propertyString = indent + "" + StringUtil.jsonQuote(pp.name) + ": " + "null" + "";
		}
		else if (pp.type.equals("Edm.String") || pp.type.equals("Edm.Binary") || pp.type.equals("Edm.Duration") || pp.type.equals("") || pp.type.equals("Edm.Decimal") || pp.type.equals("Edm.Double") || pp.type.equals("Edm.Single") || pp.type.equals("Edm.Guid") || pp.type.equals("Edm.Int16") || pp.type.equals("Edm.Int32") || pp.type.equals("Edm.Int64") || pp.type.equals("Edm.SByte") || pp.type.equals("Edm.Byte") || pp.type.equals("Edm.Boolean")) {
			// Numbers and booleans are written unquoted (treatAsEmpty false). Strings, binary,
			// guid, duration and untyped values are quoted.
			boolean treatAsEmpty = (pp.type.equals("Edm.Boolean") || pp.type.equals("Edm.Byte") || pp.type.equals("Edm.SByte") || pp.type.equals("Edm.Int16") || pp.type.equals("Edm.Int32") || pp.type.equals("Edm.Int64") || pp.type.equals("Edm.Single") || pp.type.equals("Edm.Double") || pp.type.equals("Edm.Decimal")) ? false : true;
			// NaN, INF and -INF are always quoted, even for numeric types, because JSON has no
			// literal for them.
			treatAsEmpty = (pp.value.equals("NaN") || pp.value.equals("INF") || pp.value.equals("-INF")) ? true : treatAsEmpty;
			// if the value is empty and we have a numeric or boolean data type, then treat as null
			if (!treatAsEmpty && StringUtil.isEmpty(pp.value))
				// treat as null
				pp.value = "null";
			propertyString = indent + "" + StringUtil.jsonQuote(pp.name) + ": " + StringUtil.formatValue(pp.value, treatAsEmpty) + "";
		}
		else if (pp.type.equals("Edm.DateTime") || pp.type.equals("Edm.DateTimeOffset")) {
			String dt = formatDateTime(pp.value);
			propertyString = indent + "" + StringUtil.jsonQuote(pp.name) + ": " + StringUtil.jsonQuote(dt) + "";
		}
		else if (pp.type.equals("Edm.Date")) {
			String dt = formatDate(pp.value);
			propertyString = indent + "" + StringUtil.jsonQuote(pp.name) + ": " + StringUtil.jsonQuote(dt) + "";
		}
		else if (pp.type.equals("Edm.Time") || pp.type.equals("Edm.TimeOfDay")) {
			String dt = formatTime(pp.value);
			propertyString = indent + "" + StringUtil.jsonQuote(pp.name) + ": " + StringUtil.jsonQuote(dt) + "";
		}
		else {
			throw new ServiceRuntimeException("The type " + pp.type + " is not a recognized type. Please choose from the available types listed on " + ((this.version >= 4) ?  "http://docs.oasis-open.org/odata/odata/v4.0/odata-v4.0-part3-csdl.html" : "http://www.odata.org/documentation/odata-version-3-0/common-schema-definition-language-csdl"));
		}
		return propertyString;
	}
	
	/**
	 * converts any double quoted text into unquoted text.
	 * @param strValue the string to have the double quotes removed from the beginning and end.
	 * @return a string in an unquoted state based on the passed in string (if each contain a double quot at the beginning and end).
	 */
	public String unquote(String strValue) {
		// The length check stops a lone quote character from being stripped to an empty string.
		if (strValue.startsWith("\"") && strValue.endsWith("\"") && strValue.length() > 1)
			// remove the surrounding double quotes
			strValue = strValue.substring(1, strValue.length() - 1);
			
		return strValue;
	}
	
	/**
	 * formats an ODATA date/time field for datastore consumption.
	 * @param value the datetime value to be formatted.
	 * @return the formatted string based on the datetime format property value.
	 * @throws ODataException
	 */
	protected String formatDateTime(String value) throws ODataException {
		String formattedDT = "";
		DateFormatter sd = dateConverter.parse(value);
		// The parsed value is re-rendered with the pattern, which the ConnectorContext's
		// DateTimeFormat may have replaced.
		formattedDT = sd.format(dateTimeFormat);
		return formattedDT;
	}
	
	/**
	 * formats an ODATA date field for datastore consumption.
	 * @param value the datetime value to be formatted.
	 * @return the formatted string based on the date format property value.
	 * @throws ODataException
	 */
	protected String formatDate(String value) throws ODataException {
		String formattedDT = "";
		DateFormatter sd = dateConverter.parse(value);
		formattedDT = sd.format(dateFormat);
		return formattedDT;
	}
	
	/**
	 * formats an ODATA time field for datastore consumption.
	 * @param value the datetime value to be formatted.
	 * @return the formatted string based on the time format property value.
	 * @throws ODataException
	 */
	protected String formatTime(String value) throws ODataException {
		String formattedDT = "";
		DateFormatter sd = dateConverter.parse(value);
		formattedDT = sd.format(timeFormat);
		return formattedDT;
	}
	
	/**
	 * apply standard accept header based on the desired format type.
	 * @param req the request object that is to be used to fetch the results.
	 */
	private void setAcceptHeader(HttpRequest req) throws ODataException {
		if (format.equals("ATOM") || format.equals("XML"))
			req.setHeader("accept", "application/atom+xml,application/atomsvc+xml,application/xml");
		else if (format.equals("JSON") && this.version >= 4.0)
			req.setHeader("accept", "application/json;odata.metadata=full");
		else if (format.equals("JSON"))
			req.setHeader("accept", "application/json;odata=verbose");
	}
	
	/**
	 * apply standard odata version headers based on support for v3 and it's use of MaxDataServices header.
	 * @param req the request object that is to be used to fetch the results.
	 */
	private void setVersionHeaders(HttpRequest req) throws ODataException {
		log(8, "Setting ODataVersion Header. Detected Version: " + this.version);
		// Version 4+ sends only OData-MaxVersion. Versions 1-3 pin both the min and max
		// DataServiceVersion to the detected major, for example 2.5 gives "2.0". An unset or
		// out-of-range version sends both header families.
		if (this.version >= 4.0) {
			// odata 4.0+
			req.setHeader("OData-MaxVersion", "4.0");
		}
		else if (this.version >= 1.0 && this.version < 4.0) {
			req.setHeader("MaxDataServiceVersion", versionString(this.version));
			req.setHeader("MinDataServiceVersion", versionString(this.version));
		}
		else {
			// version unknown, so send both header formats
			req.setHeader("OData-MaxVersion", "4.0");
			req.setHeader("MaxDataServiceVersion", "3.0");
		}
	}
	
	/**
	 * returns the string representation of the version to be set in the headers
	 * @return the string representation of the version to be set in the headers
	 */
	public String versionString(double version) {
		String vs = "4.0";
		
		// Only the first test uses the argument. The others read this.version, so the result
		// depends on the field whenever the argument is below 4.
		if (version >= 4.0)
			vs = "4.0";
		else if (this.version >= 3.0 && this.version < 4.0)
			vs = "3.0";
		else if (this.version >= 2.0 && this.version < 3.0)
			vs = "2.0";
		else if (this.version >= 1.0)
			vs = "1.0";
		else
			vs = "auto";
		
		return vs;
	}
	
	/**
	 * returns the service url currently set
	 * @return the service url currently set
	 */
	public String getServiceUrl() {
		return this.serviceUrl;
	}
	
	/**
	 * allows the data service url to be set within this service class
	 * @param serviceUrl the service url that is to be stored for datatable generation.
	 */
	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}
	
	/**
	 * allows the odata version to be set within this service class
	 * @param version the version of OData to be stored for datatable generation.
	 * @throws ODataException
	 */
	public void setVersion(String version) throws ODataException {
		if (!StringUtil.isEmpty(version)) {
			// A version such as "4.0;odata.metadata=full" is cut at the semicolon before parsing.
			// A semicolon at index 0 is left in place.
			if (version.indexOf(';') > 0) {
				// strip off the mediatype
				version = version.substring(0, version.indexOf(';'));
			}
			// "auto" maps to UNSET_VERSION (-1). Every "< 4" test then treats the service as
			// pre-4.0, while the header code sends both header styles.
			if (version.equalsIgnoreCase("auto"))
				this.version = UNSET_VERSION;
			else
				this.version = StringUtil.parseDouble(version, 3, Locale.US);
			
			log(8, "Detected ODataVersion set to: " + ((this.version == UNSET_VERSION) ? "Auto" : "" + this.version));
		}
	}
	
	/**
	 * allows the odata format type to be set within this service class
	 * @param format the format of OData to be stored for datatable generation.
	 * @throws ODataException
	 */
	public void setFormat(String format) throws ODataException {
		// Only JSON or ATOM, in any case, are accepted, and stored in upper case so the exact
		// "JSON"/"ATOM" comparisons elsewhere match.
		if (format.toUpperCase().equals("JSON") || format.toUpperCase().equals("ATOM"))
			this.format = format.toUpperCase();
	}
	
	/**
	 * sets up any supplied headers from the user.
	 * @param req the working http request object
	 * @throws ODataException 
	 */
	private void addCustomHeaders(HttpRequest req) throws ODataException {
		if (!StringUtil.isEmpty(params.getProperty("customheaders"))) {
			String headers[] = StringUtil.splitChar(params.getProperty("customheaders"), '\n');
			for (int i = 0; i < headers.length; i++) {
				// remove the return
				headers[i] = headers[i].replace("\r", "");
				// Headers are "Name:Value" lines. Lines with no colon, a colon at index 0, or
				// nothing after the colon are skipped. The value keeps any space after the colon.
				int idx = headers[i].indexOf(':');
				if (idx > 0) {
					if (headers[i].length() > idx + 1) {
						req.setHeader(headers[i].substring(0, idx), headers[i].substring(idx + 1));
					}
				}
			}
		}
	}
	
	/**
	 * returns the connection id to be reused when the usehttpkeepalive property is set.
	 * @param params the parameters passed into the connector.
	 * @return the connection id, or null if keep-alive is not used.
	 * @throws ODataException
	 */
	protected static String getKeepAliveId(ConnectorContext params) throws ODataException {
		// A null id lets the request open a fresh connection.
		String strResult = null;
		
		// set the boolean to determine if use a HttpKeepAlive or not
		boolean usehttpkeepalive = StringUtil.toBoolean(params.getProperty("usehttpkeepalive"), false);
		// Without usehttpkeepalive the id stays null, so each request gets its own connection.
		if (usehttpkeepalive)
			// use the same keep alive connection instead of creating a new one with every get
			strResult = params.getProperty("connectionid");
		
		return strResult;
	}
	
	protected void log(int verbosity, String text) throws ODataException {
		// validate that the logfile and verbosity are set before proceeding
		if (!StringUtil.isEmpty(params.getProperty("logfile")) && !StringUtil.isEmpty(params.getProperty("verbosity"))) {
			// properties set, so check to see if logging is required
			if (StringUtil.toInt(params.getProperty("verbosity"), 1) >= verbosity) {
				Logger2 log =  Logger2.forFile(params.getProperty("logfile"));
				log.write(StringUtil.toInt(params.getProperty("verbosity"), 1), text);
			}
		}
	}
}
