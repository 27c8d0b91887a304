/*
 * Builds OData request data and turns OData responses into output rows. configure must run first:
 * it stores the MetadataWriter, copies its inputs into a ConnectionProperties bag, and reads date
 * formats, the base URL and the id/etag switches from the connection. populateRequest then walks
 * the columns of the queried table and writes each supplied input into that bag as a property or a
 * navigation link. It also works out the URL, entity set, key id, version and format, executes the
 * provider, and hands the returned entries to writeResults, which emits them as rows. Key
 * predicates come from findTable, listColumns and formatLiteral, and inline entries and links are
 * rendered as Atom XML or JSON text by buildFeed, buildEntry, buildXmlEntry and buildJsonEntry.
 */
package TelmeTec;

import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ODataPayloadBuilder
{
	/**
	 * Numeric fallback that getNumericVersion passes to parseDouble; getODataVersion itself falls
	 * back to the text "3.0" instead.
	 */
	public static final int defaultVersion = 3;
	public static final String dateFormat = "yyyy-MM-dd";
	/**
	 * Default date-time pattern handed to DateParser's format. configure may replace it with the
	 * connection's DateTimeFormat property, and formatLiteral and formatDateTime always read the
	 * current field, not this constant.
	 */
	public static final String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
	public static final String timeFormat = "HH:mm:ss";
	/**
	 * Namespace used for OData 4.0 and above. buildXmlEntry and buildFeed switch to
	 * dataServicesNamespace when the numeric version is below 4.0.
	 */
	public static final String odataNamespace = "http://docs.oasis-open.org/odata/ns";
	/** The name of the count column in the result rows: the query's alias of COUNT, lower-cased as the cursor reads it. */
	protected String countKeyword = "count";
	public static final String dataServicesNamespace = "http://schemas.microsoft.com/ado/2007/08/dataservices";
	
	private String dateTimeFormatString = dateTimeFormat;
	private String dateFormatString = dateFormat;
	private String timeFormatString = timeFormat;
	/**
	 * Set by configure. Almost every method reads attributes, inputs and outputs through it, so
	 * configure has to run before any of them.
	 */
	protected MetadataWriter context = null;
	/**
	 * Request bag created by configure, filled by populateRequest with properties, links, URL, id,
	 * version and format, then passed to context.execute.
	 */
	protected ConnectionProperties properties = null;
	/**
	 * Base service URL; configure appends a trailing slash when one is missing.
	 */
	protected String url = "";
	/**
	 * When true, each rows@next value gets the running row count and a bar in front of the
	 * next-page token, for example "3|token".
	 */
	protected boolean useNextPageCursor = false;
	/**
	 * When true, entities are referenced by their id URL. buildKeyPredicate then returns the
	 * entry's id, buildFeed emits links instead of inline entries, and columns named id are left
	 * out of key lookup and request properties.
	 */
	protected boolean useIdUrl = true;
	/**
	 * When true, columns named etag are skipped by addPrimaryKey and populateRequest, and
	 * addEntryProperties emits the entry etag.
	 */
	protected boolean useEtags = true;
	/**
	 * When true, buildJsonEntry writes no type annotation; populateRequest also forwards the flag
	 * to the provider as excludetype.
	 */
	protected boolean excludeType = false;
	private DateParser converter = new DateParser();
	protected ConnectionContext connection = null;
	/**
	 * Explicit version text. When it is empty, getODataVersion and addVersionProperty fall back to
	 * the connection setting or the version detected on the table's columns.
	 */
	protected String odataVersion = "";
	/**
	 * Explicit content type. When it is empty, getFormat and addFormatProperty fall back to the
	 * connection's detected or configured format.
	 */
	protected String dataFormat = "";
	protected boolean excludeSelect = true;

	/**
	 * Prepares shared state for the later calls. It creates the request bag and copies inputs into
	 * it before applying connection settings, so those settings act on the filled bag. Date
	 * formats are set next so that the bag and formatLiteral use the same patterns.
	 */
	protected void configure(MetadataWriter context) throws ODataException
	{
		this.context = context;
		this.properties = context.createProperties();
		StringUtils.copyInputs(context.getInputs(), this.properties, false);
		this.connection = (ConnectionContext)context.getAttribute("connection");
		try
		{
			// Any ConnectionException is rethrown as an ODataException with the code "Connection"
			// and the exception's message.
			ConnectionSettings.applyConnectionSettings(context, properties, connection);
		}
		catch (ConnectionException e)
		{
			throw new ODataException("Connection", StringUtils.getErrorMessage(e));
		}
	
		// Only a non-empty connection value replaces the default; the chosen patterns are then
		// copied into the bag as datetimeformat and dateformat.
		if (!StringUtils.isNullOrEmpty(connection.getProperty("DateTimeFormat")))
			setDateTimeFormat(connection.getProperty("DateTimeFormat"));
		
		if (!StringUtils.isNullOrEmpty(connection.getProperty("DateFormat")))
			setDateFormat(connection.getProperty("DateFormat"));
		
		properties.setValue("datetimeformat", dateTimeFormatString);
		properties.setValue("dateformat", dateFormatString);
		
		this.url = connection.getProperty("Url");
		if (url != null && url.lastIndexOf("/") != url.length() - 1)
			this.url += "/";
		
		// Both switches keep their field defaults of true when the connection does not set them.
		this.useIdUrl = connection.getBooleanProperty("useidurl", useIdUrl);
		this.useEtags = connection.getBooleanProperty("useetags", useEtags);
		this.excludeSelect = !connection.getBooleanProperty("ExcludeSelect", false);
	}

	/**
	 * Reads the column descriptors of one table through the writer's "connection" attribute. Any
	 * exception from getColumns becomes an ODataException coded "ListColumns". A null or empty
	 * array is also an error, so callers can read columns[0] without a check.
	 */
	protected static ColumnDescriptor[] listColumns(MetadataWriter writer, String tableName) throws ODataException
	{
		ConnectionContext odataConnection = (ConnectionContext)writer.getAttribute("connection");
		ColumnDescriptor[] columns = null;

		try
		{
			columns = odataConnection.getColumns(null, null, tableName);
		}
		catch (Exception e)
		{
			throw new ODataException("ListColumns", StringUtils.getErrorMessage(e));
		}

		if (columns == null || columns.length == 0)
			throw ConnectionErrors.createException("ListColumns", "Unable to find a table that matches {0}.", new Object[]{tableName});

		return columns;
	}

	/**
	 * Like listColumns, but it returns the single described table row. A null or empty row throws,
	 * using the same "ListColumns" code and message.
	 */
	protected static Row lookupTable(MetadataWriter writer, String tableName) throws ODataException
	{
		ConnectionContext odataConnection = (ConnectionContext)writer.getAttribute("connection");
		Row row = null;

		try
		{
			row = odataConnection.describeTable(null, null, tableName);
		}
		catch (Exception e)
		{
			throw new ODataException("ListColumns", StringUtils.getErrorMessage(e));
		}

		if (row == null || row.isEmpty())
			throw ConnectionErrors.createException("ListColumns", "Unable to find a table that matches {0}.", new Object[]{tableName});

		return row;
	}

	/**
	 * Resolves a name to exactly one view or table. When nothing matches it throws a not-found
	 * error. When more than one matches, including one view plus one table, it throws an ambiguity
	 * error. Otherwise it returns the single view or the single table.
	 */
	protected static TableInfo findTable(MetadataWriter writer, String tableName) throws ODataException
	{
		ConnectionContext connection = null;
		connection = (ConnectionContext)writer.getAttribute("connection");
		TableList views = connection.getViews(null, null, tableName);
		TableList tables = connection.getTables(null, null, tableName);

		if (views.size() == 0 && tables.size() == 0)
			throw ConnectionErrors.createException("ListTables", "Unable to find a table that matches {0}.", new Object[]{tableName});
		if (views.size() > 1 || tables.size() > 1 || (views.size() == 1 && tables.size() == 1))
			throw ConnectionErrors.createException("ListTables", "Requested one table but found several when searching for {0}.", new Object[]{tableName});

		return views.size() == 1 ? views.get(0) : tables.get(0);
	}

	public String getDateTimeFormat()
	{
		return this.dateTimeFormatString;
	}

	public String getDateFormat()
	{
		return this.dateFormatString;
	}

	public void setDateTimeFormat(String value)
	{
		this.dateTimeFormatString = value;
	}

	public void setDateFormat(String value)
	{
		this.dateFormatString = value;
	}

	public void setUrl(String value)
	{
		this.url = value;
	}

	public void setUseIdUrl(boolean value)
	{
		this.useIdUrl = value;
	}

	public void setUseEtags(boolean value)
	{
		this.useEtags = value;
	}

	public void setTimeFormat(String value)
	{
		this.timeFormatString = value;
	}
	
	/**
	 * Appends value to a comma-separated list unless processedProperties already holds it, and
	 * records it there. With a null list every value is appended, so appending "a" then "b" then
	 * "a" gives "a,b,a"; with a list it gives "a,b".
	 */
	public static void appendUnique(String value, StringBuilder builder, List<String> processedProperties) 
	{
		if (processedProperties == null || !processedProperties.contains(value))
		{
			if (processedProperties != null)
				processedProperties.add(value);
			if (builder.length() > 0)
				builder.append(",");
			builder.append(value);
		}
	}
	
	/**
	 * Sets odataversion in the given bag from the explicit version or, failing that, from the
	 * version detected on the first column of the query's table. This needs the "query" attribute
	 * and its table, and listColumns throws if that table has no columns.
	 */
	protected void addVersionProperty(ConnectionProperties properties) throws ODataException
	{
		if (!StringUtils.isNullOrEmpty(this.odataVersion))
		{
			properties.setValue("odataversion", this.odataVersion);
		}
		else
		{
			SqlText query = (SqlText)context.getAttribute("query");
			ColumnDescriptor[] columns = listColumns(context, query.getTable().getName());
			if (columns.length > 0 && !StringUtils.isNullOrEmpty(columns[0].getProperty("other:detected_odata_version")))
				properties.setValue("odataversion", columns[0].getProperty("other:detected_odata_version"));
		}	
	}

	/**
	 * Sets format in the given bag from the explicit format, else from the connection's
	 * _DetectedDataFormat. When neither is set, nothing is written.
	 */
	protected void addFormatProperty(ConnectionProperties properties) throws ODataException
	{
		if (!StringUtils.isNullOrEmpty(this.dataFormat))
		{
			properties.setValue("format", this.dataFormat);
		}
		else
		{
			if (!StringUtils.isNullOrEmpty(connection.getProperty("_DetectedDataFormat")))
				properties.setValue("format", connection.getProperty("_DetectedDataFormat"));
		}	
	}
		
	/**
	 * Picks the version text in this order: the explicit field; the connection's ODataVersion
	 * unless it is empty or AUTO; the version detected on the first column of the query's table;
	 * and finally "3.0".
	 */
	protected String getODataVersion() throws ODataException
	{
		String oDataVersion = "3.0";

		if (!StringUtils.isNullOrEmpty(this.odataVersion))
			oDataVersion = this.odataVersion;
		else
		{
			ColumnDescriptor[] columns = null;
			SqlText query = (SqlText)context.getAttribute("query");
			if (query != null && query.getTable() != null)
				columns = listColumns(context, query.getTable().getName());

            // An empty or AUTO setting (in any case) selects detection. When no query table is
            // available, columns stays null and the result stays "3.0".
            if (StringUtils.isNullOrEmpty(connection.getProperty("ODataVersion")) || connection.getProperty("ODataVersion").toUpperCase().equals("AUTO"))
            {
    			if (columns == null || columns.length <= 0)
    			{}
    			else if (StringUtils.isNullOrEmpty(columns[0].getProperty("other:detected_odata_version")) == false)
    				oDataVersion = columns[0].getProperty("other:detected_odata_version");
            }
            else
                oDataVersion = connection.getProperty("ODataVersion");
		}

		return oDataVersion;
	}

	/**
	 * Wraps one key property in a one-element table and builds its predicate with no entry.
	 * buildKeyPredicate then takes keyValue as the value of every key property, so "5" for an
	 * Int32 key OrderID on Orders gives "Orders(OrderID=5)".
	 */
	protected String formatKeyValue(PropertyValue property, String entitySet, double version, String keyValue) throws ODataException
	{
		Hashtable<String,PropertyValue> properties = new Hashtable<String,PropertyValue>();
		properties.put(property.name, property);
		return formatKeyPredicate(properties, entitySet, version, false, null, keyValue);
	}
	
	/**
	 * Looks the entity set up with findTable, which throws unless exactly one view or table
	 * matches, and delegates to buildKeyPredicate.
	 */
	protected String formatKeyPredicate(Hashtable<String,PropertyValue> properties, String entitySet, double version, boolean resolvePropertyValue, ConnectionProperties entry, String keyValue) throws ODataException
	{
		TableInfo entitySetInfo = findTable(this.context, entitySet);
		return buildKeyPredicate(properties, entitySetInfo, version, resolvePropertyValue, entry, keyValue);
	}

	/**
	 * Returns an entity reference in one of three ways. It uses the entry's id when id URLs are
	 * on, values are not being resolved and an entry is given. Otherwise it builds
	 * TableHref(Key=literal,...) from the given key properties, or else from the table's key
	 * columns read from the entry. If no key yields a non-empty value, the result is an empty
	 * string.
	 */
	protected String buildKeyPredicate(Hashtable<String, PropertyValue> properties, TableInfo entitySetInfo, double version, boolean resolvePropertyValue, AuthContext entry, String keyValue) throws ODataException
	{
		StringBuilder predicate = new StringBuilder();
		String entityName = entitySetInfo.getProperty("TableHref");

		// In this mode the entry's "id" value is returned as is, even when it is empty.
		if (this.useIdUrl == true && resolvePropertyValue == false && entry != null)
		{
			predicate.append(entry.getValue("id"));
		}
		else
		{
			// Properties are enumerated in Hashtable order, so with several keys the order of
			// parts inside the parentheses is not fixed.
			if (properties != null) 
			{
				Enumeration<String> enumerator = properties.keys();
				while (enumerator.hasMoreElements() == true)
				{
					String key = enumerator.nextElement();
					PropertyValue value = properties.get(key);
					if (value.isKey)
					{
						String propertyName = value.columnName;
						if (StringUtils.isNullOrEmpty(propertyName))
							propertyName = value.name;
						String dataType = value.dataType;
						if (StringUtils.isNullOrEmpty(dataType))
							dataType = getEdmTypeName(value.columnType);
	
						// With no entry, keyValue is used for every key property, which is how
						// formatKeyValue passes one bare key.
						String propertyValue = entry == null ? keyValue : entry.getValue(propertyName);
						// Columns whose name begins with "CData." and empty values are never put
						// in the predicate; the first part opens the parentheses, and each later
						// part is preceded by a comma.
						if (!propertyName.startsWith("CData.") && !StringUtils.isNullOrEmpty(propertyValue))
						{
							propertyValue = formatLiteral(dataType, propertyValue, version);
	
							if (predicate.length() == 0)
								predicate.append(entityName + "(");
							else
								predicate.append(",");
							predicate.append(StringUtils.encodeUrl(propertyName) + "=" + propertyValue);
						}
					}
				}
	
				if (predicate.length() > 0)
					predicate.append(")");
			}
			else if (entry != null)
			{
				// Column descriptors supply the key flag, internal column name and internal data
				// type, falling back to the plain column name and the JDBC type.
				ColumnDescriptor[] columns = listColumns(context, entitySetInfo.getName());
				for (int counter = 0; counter < columns.length; counter++)
				{
					ColumnDescriptor column = columns[counter];
					// The version argument is replaced by the version detected on the first
					// column, with 3.0 when it is missing or does not parse.
					if (counter == 0)
						version = StringUtils.parseDouble(column.getProperty("other:detected_odata_version"), 3.0);
					boolean isKeyColumn = StringUtils.parseBoolean(column.getProperty("other:internalkey"), false);
					String columnName = column.getProperty("other:internalcolumnname");
					if (StringUtils.isNullOrEmpty(columnName))
						columnName = column.getName();

					String dataType = column.getProperty("other:internaldatatype");
					if (StringUtils.isNullOrEmpty(dataType))
						dataType = getEdmTypeName(column.getSqlType());

					String propertyValue = entry.getValue(columnName);
					// When resolving, the value comes from "properties:"-prefixed names, the form
					// in which response entries carry their property values.
					if (resolvePropertyValue)
						propertyValue = entry.getValue("properties:" + columnName);
					if (isKeyColumn && !StringUtils.isNullOrEmpty(propertyValue))
					{
						propertyValue = formatLiteral(dataType, propertyValue, version);

						if (predicate.length() == 0)
							predicate.append(entityName + "(");
						else
							predicate.append(",");
						predicate.append(StringUtils.encodeUrl(columnName) + "=" + propertyValue);
					}
				}

				if (predicate.length() > 0)
					predicate.append(")");
			}
		}

		return predicate.toString();
	}

	/**
	 * Turns a raw key value into an OData URL literal for the given Edm type, matched
	 * case-insensitively. Types without a rule are returned unchanged, so an Int32 value "42"
	 * stays "42". Date and time values are reparsed and reformatted with the current patterns.
	 */
	protected String formatLiteral(String dataType, String propertyValue, double version) throws ODataException
	{
		dataType = dataType.toLowerCase();
		// From 4.0 on, dates and times are bare formatted values, binary and duration values are
		// wrapped in a type prefix with quotes, and strings are URL-encoded inside single quotes.
		if (version >= 4.0)
		{
			if (dataType.equals("edm.date"))
			{
				if (!StringUtils.isNullOrEmpty(propertyValue))
					propertyValue = this.converter.parse(propertyValue).format(this.dateFormatString);
			}
			else if (dataType.equals("edm.datetimeoffset"))
			{
				if (!StringUtils.isNullOrEmpty(propertyValue))
					propertyValue = this.converter.parse(propertyValue).format(this.dateTimeFormatString);
			}
			else if (dataType.equals("edm.timeofday"))
			{
				if (!StringUtils.isNullOrEmpty(propertyValue))
					propertyValue = this.converter.parse(propertyValue).format(this.timeFormatString);
			}
			else if (dataType.equals("edm.binary"))
			{
				propertyValue = ("binary'" + propertyValue + "'");
			}
			else if (dataType.equals("edm.duration"))
			{
				propertyValue = ("duration'" + propertyValue + "'");
			}
			else if (dataType.equals("edm.string"))
			{
				propertyValue = "'" + StringUtils.encodeUrl(propertyValue) + "'";
			}
		}
		else
		{
			// Below 4.0 most non-string types carry a marker. Dates, times, GUIDs, binary and
			// geography values get prefixed quoted forms. Numbers get a suffix, so Int64 "42"
			// becomes "42l", Decimal "1.5" becomes "1.5m", Double gets "d", and Single or Float
			// gets "f".
			if (dataType.equals("edm.datetime"))
			{
				if (!StringUtils.isNullOrEmpty(propertyValue))
					propertyValue = "datetime'" + this.converter.parse(propertyValue).format(this.dateTimeFormatString) + "'";
			}
			else if (dataType.equals("edm.datetimeoffset"))
			{
				if (!StringUtils.isNullOrEmpty(propertyValue))
					propertyValue = "datetimeoffset'" + this.converter.parse(propertyValue).format(this.dateTimeFormatString) + "'";
			}
			else if (dataType.equals("edm.time"))
			{
				if (!StringUtils.isNullOrEmpty(propertyValue))
					propertyValue = "time'" + this.converter.parse(propertyValue).format(this.timeFormatString) + "'";
			}
			else if (dataType.equals("edm.guid"))
			{
				propertyValue = ("guid'" + propertyValue + "'");
			}
			else if (dataType.equals("edm.int64"))
				propertyValue = propertyValue + "l";
			else if (dataType.equals("edm.decimal"))
				propertyValue = propertyValue + "m";
			else if (dataType.equals("edm.double"))
				propertyValue = propertyValue + "d";
			else if (dataType.equals("edm.single") || dataType.equals("edm.float"))
				propertyValue = propertyValue + "f";
			else if (dataType.equals("edm.binary"))
			{
				propertyValue = ("X'" + StringUtils.encodeUrl(propertyValue) + "'");
			}
			else if (dataType.startsWith("edm.geography"))
			{
				propertyValue = ("geography'" + StringUtils.encodeUrl(propertyValue) + "'");
			}
			else if (dataType.equals("edm.string"))
			{
				propertyValue = "'" + StringUtils.encodeUrl(propertyValue) + "'";
			}
		}

		return propertyValue;
	}

	/**
	 * The overloads below fill in no paging limit (pageSize and top of 0) and an empty id.
	 */
	public void writeResults(ConnectionProperties[] entries) throws ODataException
	{
		writeResults(entries, 0, 0, "");
	}

	public void writeResults(ConnectionProperties[] entries, String keyValues) throws ODataException
	{
		writeResults(entries, 0, 0, keyValues);
	}

	public void writeResults(ConnectionProperties[] entries, int pageSize, int top) throws ODataException
	{
		writeResults(entries, pageSize, top, "");
	}

	/**
	 * Emits each entry as an output row. pageSize is a running row count that starts at the given
	 * value and increases by one per entry. With top 2 and a start of 0, entry one (count 1) gets
	 * rows@next and ends a row. Entry two (count 2) ends a row but gets no rows@next. Entry three
	 * (count 3) ends no row, so its outputs join the still-open row and its names keep the list.
	 */
	public void writeResults(ConnectionProperties[] entries, int pageSize, int top, String id) throws ODataException
	{
		Vector<String> names = new Vector<String>();
		for (int counter = 0; counter < entries.length; counter++)
		{
			ConnectionProperties entry = entries[counter];

			addEntryProperties(entry, pageSize, names);

			// The count is emitted under countKeyword, so the column name matches the alias the
			// query reads back.
			if (!StringUtils.isNullOrEmpty(entry.getValue("odata:count")))
				addProperty(countKeyword, entry.getValue("odata:count"), names);

			pageSize++;
			String next = entry.getValueAt("meta:nextpage", 0);
			// A next-page token is emitted only while the count is below top, or when top is zero
			// or negative, which means no limit.
			if (!StringUtils.isNullOrEmpty(next) && (pageSize < top || top <= 0))
				addProperty("rows@next", useNextPageCursor ? pageSize + "|" + entry.getValueAt("meta:nextpage", 0) : entry.getValueAt("meta:nextpage", 0), names);

			if (!StringUtils.isNullOrEmpty(id))
				context.setOutput("id", id);

			// Ending the row and clearing names go together; duplicate suffixes restart at the
			// next row only after this clear.
			if (pageSize <= top || top <= 0)
			{
				// Tell the infoset this is the end of a "row" in the result set.
				context.endRow();

				// Start the next row with a fresh set of names.
				names.clear();
			}
		}
	}

	/**
	 * Emits the entry:id value (when id URLs are on), any entry:inline values and the entry etag,
	 * then every value under the properties:, odata:, x: and oauth: prefixes, in that order.
	 * Earlier names win when duplicates occur, so a later property with the same name gets a
	 * numeric suffix.
	 */
	protected void addEntryProperties(ConnectionProperties entry, int pageSize, Vector<String> names) throws ODataException
	{
		// Add columns for top-level entry properties.
		String[] keys = entry.findNames("entry:*");
		for (String key : keys)
		{
			// "entry:id" becomes "id" and "entry:inline..." loses only the "entry:" prefix; other
			// entry: names are not emitted.
			if ((useIdUrl == true && key.equals("entry:id")) || key.startsWith("entry:inline"))
			{
				addProperty(entry, key, "entry:".length(), names);
			}
			else if (key.equals("entry:entry@etag"))
			{
				// Stripping "entry:entry@" turns "entry:entry@etag" into the plain output name
				// "etag".
				addProperty(entry, key, "entry:entry_".length(), names);
			}
		}

		addPrefixedProperties(entry, "properties:", names);
		addPrefixedProperties(entry, "odata:", names);
		addPrefixedProperties(entry, "x:", names);
		addPrefixedProperties(entry, "oauth:", names);
	}

	/**
	 * Emits every value whose name starts with prefix, with the prefix stripped, for example
	 * "properties:Name" as "Name".
	 */
	protected void addPrefixedProperties(ConnectionProperties entry, String prefix, Vector<String> names) throws ODataException
	{
		String[] keys = entry.findNames(prefix + "*");
		for (String key : keys)
			addProperty(entry, key, prefix.length(), names);
	}

	/**
	 * Only the first value of each name is emitted.
	 */
	protected void addProperty(ConnectionProperties entry, String key, int prefixLength, Vector<String> names) throws ODataException
	{
		addProperty(key.substring(prefixLength), entry.getValueAt(key, 0), names);
	}

	/**
	 * Names are compared in lower case, but the output keeps the caller's case. For example,
	 * "Name" after "name" is written as "Name2", and if "name2" is also taken, as "Name3".
	 */
	protected void addProperty(String name, String value, Vector<String> names) throws ODataException
	{
		// For duplicates, leave the first occurrence alone and append a number 
		// to each subsequent value. For example: name2, name3, etc.
		if (names.contains(name.toLowerCase()) == true)
		{
			// If the field name has already been used, find the next available name.
			int counter = 2;
			do
			{
				String tempName = name.toLowerCase() + counter;
				if (names.contains(tempName) == false)
				{
					name += counter;
					break;
				}
				else
					counter++;
			}
			while (true);
		}

		// The lower-cased final name is recorded before output, so the next duplicate sees it.
		names.add(name.toLowerCase());
		context.setOutput(name, value);
	}

	/**
	 * Copies only the array: both arrays refer to the same ConnectionProperties objects.
	 */
	public ConnectionProperties[] copyEntries(ConnectionProperties[] entries)
	{
		ConnectionProperties[] newEntries = new ConnectionProperties[entries.length];
		for (int counter = 0; counter < entries.length; counter++)
			newEntries[counter] = entries[counter];
		return newEntries;
	}

	/**
	 * Maps a java.sql.Types code to an Edm type name. DATE and TIMESTAMP both become Edm.DateTime,
	 * and any unlisted code becomes Edm.String.
	 */
	public static String getEdmTypeName(int columnType)
	{
		String typeName = "Edm.String";
		if (columnType == Types.DOUBLE)
			typeName = "Edm.Double";
		else if (columnType == Types.DECIMAL)
			typeName = "Edm.Decimal";
		else if (columnType == Types.BOOLEAN)
			typeName = "Edm.Boolean";
		else if (columnType == Types.TIME)
			typeName = "Edm.Time";
		else if (columnType == Types.TIMESTAMP || columnType == Types.DATE)
			typeName = "Edm.DateTime";
		else if (columnType == Types.INTEGER)
			typeName = "Edm.Int32";
		else if (columnType == Types.BIGINT)
			typeName = "Edm.Int64";
		else
			typeName = "Edm.String";

		return typeName;
	}

	/**
	 * Same mapping to plain type names, except that DATE gives "date" and TIMESTAMP gives
	 * "datetime".
	 */
	public static String getTypeName(int columnType)
	{
		String typeName = "string";
		if (columnType == Types.DOUBLE)
			typeName = "double";
		else if (columnType == Types.DECIMAL)
			typeName = "decimal";
		else if (columnType == Types.BOOLEAN)
			typeName = "boolean";
		else if (columnType == Types.TIME)
			typeName = "time";
		else if (columnType == Types.DATE)
			typeName = "date";
		else if (columnType == Types.TIMESTAMP)
			typeName = "datetime";
		else if (columnType == Types.INTEGER)
			typeName = "integer";
		else if (columnType == Types.BIGINT)
			typeName = "long";
		else
			typeName = "string";

		return typeName;
	}

	protected String buildJsonEntry(Vector<PropertyValue> properties, Hashtable<String,PropertyValue> complexTypes, double version, String schemaNamespace, String entityName) throws ODataException
	{
		return buildJsonEntry(properties, complexTypes, version, schemaNamespace, entityName, "", "");
	}

	protected String buildJsonEntry(Vector<PropertyValue> properties, Hashtable<String,PropertyValue> complexTypes, double version, String schemaNamespace, String entityName, String id) throws ODataException
	{
		return buildJsonEntry(properties, complexTypes, version, schemaNamespace, entityName, id, "");
	}
	
	protected String buildJsonEntry(Vector<PropertyValue> properties, Hashtable<String,PropertyValue> complexTypes, double version, String schemaNamespace, String entityName, String id, String outdent) throws ODataException
	{
		StringBuilder entry = new StringBuilder();

		// From 4.0 on the annotation is "@odata.type" with a leading "#"; for 3.x it is
		// "odata.type" without one. Below 3.0, or when excludeType is set, no annotation is
		// written.
		String type = excludeType ? "" :
		version >= 4.0 ? "" + outdent + "  \"@odata.type\": " + StringUtils.quoteJson("#" + schemaNamespace + "." + entityName) :
		version >= 3.0 ? "" + outdent + "  \"odata.type\": " + StringUtils.quoteJson(schemaNamespace + "." + entityName) : "";
		entry.append(type);
		// Each piece after the first is preceded by a comma, tested by whether anything has been
		// written yet.
		if (!StringUtils.isNullOrEmpty(id))
			entry.append((entry.length() > 0 ? "," : "") + "\r\n" + outdent + "  \"@odata.id\": " + StringUtils.quoteJson(id));
	
		Vector<PropertyValue> navigationProperties = new Vector<PropertyValue>();
		for (PropertyValue property : properties) 
		{
			if (property.isNavigation)
			{
				if (!StringUtils.isNullOrEmpty(property.value))
					navigationProperties.add(property);
			}
			else if (property.isCollection) 
			{
				// A collection value is inserted as is, so it must already be JSON text such as an
				// array.
				entry.append((entry.length() > 0 ? "," : "") + "\r\n  " + outdent + "\"" + property.name + "\": " + property.value);
			}
			else 
			{
				String currentProperty = jsonProperty(property, "  ");
				entry.append((entry.length() > 0 ? "," : "") + "\r\n" + outdent + currentProperty);
			}
		}
		
		// A complex type with members becomes a nested object of its members in Hashtable order.
		// One without members is written with its raw value.
		Enumeration<String> enumerator = complexTypes.keys();
		while (enumerator.hasMoreElements())	
		{
			String name = enumerator.nextElement();
			PropertyValue complexType = complexTypes.get(name);
			if (complexType.complexValues.size() > 0) 
			{
				Enumeration<String> e = complexType.complexValues.keys();

				entry.append((entry.length() > 0 ? "," : "") + "\r\n  " + outdent + "\"" + complexType.name + "\": {\r\n");
				int i = 1;
				while (e.hasMoreElements())
				{
					if (i > 1)
						entry.append(",\r\n" + outdent);
					String pName = e.nextElement();
					String currentProperty = jsonProperty(complexType.complexValues.get(pName), outdent + "    ");
					entry.append(currentProperty);
					i++;
				}
				entry.append("\r\n" + outdent + "  }\r\n");
			}
			else 
			{
				PropertyValue currentNode = complexTypes.get(name);
				entry.append((entry.length() > 0 ? "," : "") + "\r\n  " + outdent + "\"" + currentNode.name + "\": " + currentNode.value + "\r\n");
			}
		}	

		// Navigation properties are rendered last, as JSON, and appended after a comma only when
		// buildLinks returns text.
		String navigationLinkString = buildLinks(navigationProperties, "json", "  ");
		entry.insert(0, outdent + "{\r\n");
		entry.append((!StringUtils.isNullOrEmpty(navigationLinkString) ? ",\r\n" + navigationLinkString : "") + "\r\n" + outdent + "}");
		return entry.toString();
	}

	protected String buildXmlEntry(Vector<PropertyValue> properties, Hashtable<String,PropertyValue> complexTypes, double version, String schemaNamespace, String entityName) throws ODataException
	{
		return buildXmlEntry(properties, complexTypes, version, schemaNamespace, entityName, "");
	}
	
	protected String buildXmlEntry(Vector<PropertyValue> properties, Hashtable<String,PropertyValue> complexTypes, double version, String schemaNamespace, String entityName, String id) throws ODataException
	{
		return buildXmlEntry(properties, complexTypes, version, schemaNamespace, entityName, id, "");
	}
	
	/**
	 * Builds one Atom entry: the properties element holds simple, collection and complex values,
	 * and navigation links sit before the content element. The id element is written only when id
	 * is non-empty. The category term is the escaped schema namespace and entity name joined by a
	 * dot.
	 */
	protected String buildXmlEntry(Vector<PropertyValue> properties, Hashtable<String,PropertyValue> complexTypes, double version, String schemaNamespace, String entityName, String id, String outdent) throws ODataException
	{
		StringBuilder entry = new StringBuilder();

		Vector<PropertyValue> navigationProperties = new Vector<PropertyValue>();
		for (int counter = 0; counter < properties.size(); counter++)
		{
			PropertyValue property = properties.elementAt(counter);
			if (property.isNavigation)
			{
				if (!StringUtils.isNullOrEmpty(property.value))
					navigationProperties.add(property);
			}
			else if (property.isCollection)
			{
				// A collection value is inserted unescaped, so it must already be XML markup.
				entry.append(property.value + "\r\n");
			}
			else if (!property.isNavigation)
				entry.append(xmlProperty(property, outdent + "      "));
		}

		Enumeration<String> enumerator = complexTypes.keys();
		while (enumerator.hasMoreElements())
		{
			String name = enumerator.nextElement();
			PropertyValue complexType = complexTypes.get(name);
			if (complexType.complexValues.size() > 0)
			{
				Enumeration<String> e = complexType.complexValues.keys();

				// Complex type elements carry m:type; from 4.0 on the type name gets a leading
				// "#".
				entry.append(outdent + "      <d:" + complexType.name + " m:type=\"" + (version >= 4.0 ? "#" : "") + complexType.dataType + "\">\r\n");
				while (e.hasMoreElements())
				{
					String pName = e.nextElement();
					entry.append(xmlProperty(complexType.complexValues.get(pName), "        "));
				}

				entry.append(outdent + "      </d:" + complexType.name + ">\r\n");
			}
			else
			{
				PropertyValue currentNode = complexTypes.get(name);
				entry.append(outdent + "      <d:" + currentNode.name + " m:type=\"" + (version >= 4.0 ? "#" : "") + currentNode.dataType + "\">");
				entry.append(currentNode.value);
				entry.append(outdent + "</d:" + currentNode.name + ">\r\n");
			}
		}

		// The d: and m: prefixes are bound to the 4.0 namespace or, below 4.0, to the data
		// services namespace, with "/metadata" appended for m:.
		String namespace = odataNamespace;
		if (version < 4.0)
			namespace = dataServicesNamespace;

		String navigationLinkString = buildLinks(navigationProperties, "application/atom+xml", "  ");
		return new StringBuilder(outdent + "<entry xmlns:d=\"" + namespace + "\"\r\n" +
				outdent + "  xmlns:m=\"" + namespace + "/metadata\"\r\n" +
				outdent + "  xmlns=\"http://www.w3.org/2005/Atom\">\r\n" +
				(StringUtils.isNullOrEmpty(id) ? "" : outdent + "  <id>" + id + "</id>\r\n") +
				outdent + "  <category scheme=\"" + namespace + "/scheme" + "\" term=\"" + StringUtils.escapeXml(schemaNamespace + "." + entityName) + "\"/>\r\n" +
				navigationLinkString +
				outdent + "  <content type=\"application/xml\">\r\n" +
				outdent + "    <m:properties>\r\n" +
				entry +
				outdent + "    </m:properties>\r\n" +
				outdent + "  </content>\r\n" +
				outdent + "</entry>").toString().toString();
	}

	/**
	 * Renders each non-empty navigation property. A value that is an inline payload is parsed into
	 * entries and its temporary data is released. Any other value is a reference to an existing
	 * record, which requires id URLs. Each result goes through buildFeed; JSON links are joined by
	 * commas and each XML link is followed by a line break.
	 */
	protected String buildLinks(Vector<PropertyValue> navigationProperties, String format, String outdent) throws ODataException
	{
		StringBuilder navigationLinkString = new StringBuilder();
		for (int counter = 0; counter < navigationProperties.size(); counter++)
		{
			PropertyValue property = navigationProperties.elementAt(counter);
			ConnectionProperties[] entries = new ConnectionProperties[1];
			// A value is treated as inline data when "#temp" appears after its first character, in
			// any case, or when it begins with '<', '[' or '{'.
			if (property.value.toLowerCase().indexOf("#temp") > 0 || (property.value.indexOf('<') == 0 || property.value.indexOf('[') == 0 || property.value.indexOf('{') == 0))
			{
				try
				{
					// Any failure while parsing or releasing is wrapped in a
					// ServiceRuntimeException.
					entries = EntityResolver.parseEntries(connection.getSession(), property.value, property.name, property.columnName, true, true);
					EntityResolver.releaseTemp(connection.getSession(), property.value);
				}
				catch (Exception e)
				{
					throw new ServiceRuntimeException(e);
				}
			}
			else 
			{
				// References are emitted as links by id, so without id URLs they cannot be
				// expressed and an error is thrown.
				if (!useIdUrl)
					throw ConnectionErrors.createException("InsertUpdate", "UseIdUrl must be set to true in order to link to an existing record on insert or update.", new Object[0]);

				ConnectionProperties entry = context.createProperties();
				entries[0] = entry;

				// Expand a key value that is not already a URL into a key predicate.
				if (property.value.toLowerCase().indexOf("http://") != 0 && property.value.toLowerCase().indexOf("https://") != 0)
				{
					// A bare key such as "5" is resolved against the single primary key of the
					// navigation entity set. That resolution throws if the set has no key or more
					// than one, and then the value becomes a predicate like "Orders(OrderID=5)".
					Hashtable<String, ColumnDescriptor> primaryKeyList = new Hashtable<String, ColumnDescriptor>();
					addPrimaryKey(primaryKeyList, property.name, property.navigationEntitySet);
					property.value = formatKeyValue(new PropertyValue(primaryKeyList.get(property.name)), property.navigationEntitySet, getNumericVersion(), property.value);
				}

				entry.setValue("id", property.value);
			}
			
			// The reference entry holds only an id, and id URLs are on here, so buildFeed writes
			// it as a link rather than an inline entry.
			String currentLink = buildFeed(property.navigationEntitySet, context, entries, property.columnName, StringUtils.parseBoolean(property.navigationIsCollection, false), format, outdent);
			if (navigationLinkString.length() > 0 && format.toLowerCase().contains("json"))
				navigationLinkString.append(",\r\n");
			navigationLinkString.append(currentLink + (format.toLowerCase().contains("xml") ? "\r\n" : ""));
		}

		return navigationLinkString.toString();
	}

	/**
	 * Turns an entry's named values into property values. It skips names with no value and names
	 * not present in propertyList, looked up in lower case. Each match is copied from its
	 * propertyList template before the value is set, so the shared template is not changed.
	 * Collections and simple types go to properties, and complex-type members are grouped in
	 * complexTypes.
	 */
	protected void mapProperties(Vector<PropertyValue> properties, Hashtable<String,PropertyValue> complexTypes, AuthContext entry, Hashtable<String, PropertyValue> propertyList, String[] propertyNames) throws ODataException
	{
		for (int counter = 0; counter < propertyNames.length; counter++)
		{
			String propertyName = propertyNames[counter];
			String propertyValue = entry.getValueAt(propertyName, 0);

			if (propertyValue == null || !propertyList.containsKey(propertyName.toLowerCase()))
				continue;
			
			PropertyValue newValue = propertyList.get(propertyName.toLowerCase());
			PropertyValue currentProperty = new PropertyValue();
			newValue.copyTo(currentProperty);
			currentProperty.value = propertyValue;

			String dataType = currentProperty.dataType;
			String columnName = currentProperty.columnName;

			// Example: "Address.Line1"
			if (currentProperty.isCollection == true)
			{
				properties.add(currentProperty);
				continue;
			}
			else if (dataType.indexOf("Edm.") > 0 && columnName.indexOf(".") > 0)
			{
				// Complex Type
				String leadingPackageName = dataType.substring(0, dataType.indexOf("Edm."));
				// Example: data type "NS.Address.Edm.String" with column "Address.Line1". The text
				// before "Edm." is "NS.Address.", which the column does not start with, so the
				// member is "Line1" in the complex type "Address". The member type becomes
				// "Edm.String".
				PropertyValue complexType = new PropertyValue();
				if (columnName.startsWith(leadingPackageName) == true)
				{
					String shortenedName = columnName.substring(leadingPackageName.length());
					currentProperty.name = shortenedName.substring(shortenedName.indexOf(".") + 1);
					complexType.name = shortenedName.substring(0, shortenedName.indexOf("."));
				}
				else
				{
					currentProperty.name = columnName.substring(columnName.indexOf(".") + 1);
					complexType.name = columnName.substring(0, columnName.indexOf("."));
				}
				currentProperty.dataType = dataType.substring(dataType.indexOf("Edm."));

				// Determine if the complex type has already been created.
				if (complexTypes.containsKey(complexType.name) == true)
				{
					// A second member with the same name in one complex type is rejected with an
					// error.
					if (complexTypes.get(complexType.name).complexValues.containsKey(currentProperty.name) == true)
						throw ConnectionErrors.createException("ADO Core", "The Complex Type is invalid.", new Object[0]);
					complexTypes.get(complexType.name).complexValues.put(currentProperty.name, currentProperty);
				}
				else
				{
					// A new complex type's type name is the prefix without its trailing dot, for
					// example "NS.Address".
					complexType.dataType = dataType.substring(0, dataType.indexOf("Edm.") - 1);
					complexType.complexValues.put(currentProperty.name, currentProperty);
					complexTypes.put(complexType.name, complexType);
				}
			}
			else if (dataType.indexOf("Edm.") > 0)
			{
				// Complex Type (with only 1 value)
				currentProperty.name = columnName;
				// A qualified type on a column without a dot is stored as a complex type of its
				// own, keyed by column name. Its type is cut before ".Edm.", so
				// "NS.Kind.Edm.String" becomes "NS.Kind".
				currentProperty.dataType = dataType.substring(0, dataType.indexOf(".Edm."));
				complexTypes.put(currentProperty.name, currentProperty);
			}
			else
			{
				// Simple Type
				properties.add(currentProperty);
			}
		}
	}

	/**
	 * Renders one JSON member keyed by the column name. An empty value becomes null, date-time
	 * types are reformatted and quoted, and any type outside the listed set throws.
	 */
	private String jsonProperty(PropertyValue property, String outdent) throws ODataException 
	{
		StringBuilder entry = new StringBuilder();
		if (property.value.equals(""))
		{
			entry.append(outdent + "" + StringUtils.quoteJson(property.columnName) + ": null");
		}
		else if (property.dataType.equals("Edm.DateTime") 
				|| property.dataType.equals("Edm.DateTimeOffset"))
		{
			entry.append( outdent + StringUtils.quoteJson(property.columnName) + ": " + StringUtils.quoteJson(formatDateTime(property.value)) + "");
		}
		else if (property.dataType.equals("Edm.String")
				|| property.dataType.equals("Edm.Binary")
				|| property.dataType.equals("Edm.Duration")
				|| property.dataType.equals("")
				|| property.dataType.equals("Edm.Decimal")
				|| property.dataType.equals("Edm.Double")
				|| property.dataType.equals("Edm.Single")
				|| property.dataType.equals("Edm.Guid")
				|| property.dataType.equals("Edm.Int16")
				|| property.dataType.equals("Edm.Int32")
				|| property.dataType.equals("Edm.Int64")
				|| property.dataType.equals("Edm.SByte")
				|| property.dataType.equals("Edm.Byte")
				|| property.dataType.equals("Edm.Boolean"))
		{
			// Numeric and boolean values are written unquoted, except "NaN", "INF" and "-INF",
			// which stay quoted strings. String, binary, duration, GUID and untyped values are
			// always quoted.
			boolean quoted =
					(property.dataType.equals("Edm.Boolean")
							|| property.dataType.equals("Edm.Byte")
							|| property.dataType.equals("Edm.SByte")
							|| property.dataType.equals("Edm.Int16")
							|| property.dataType.equals("Edm.Int32")
							|| property.dataType.equals("Edm.Int64")
							|| property.dataType.equals("Edm.Single")
							|| property.dataType.equals("Edm.Double")
							|| property.dataType.equals("Edm.Decimal")
							) && !(property.value.equals("NaN")
									|| property.value.equals("INF")
									|| property.value.equals("-INF")) ? false : true;
							entry.append(outdent + "" + StringUtils.quoteJson(property.columnName) + ": " + StringUtils.toJsonValue(property.value, quoted) + "");
		} 
		else
		{
			throw ConnectionErrors.createException("ADO Core", "The type {0} is not a recognized type. " +
					"Available types are listed on " +
					"http://docs.oasis-open.org/odata/odata/v4.0/errata02/os/complete/part3-csdl/odata-v4.0-errata02-os-part3-csdl-complete.html#_Toc406397943" ,
					new Object[]{property.dataType});
		}
		return entry.toString();
	}

	/**
	 * Renders one d: element named by the column name. String or untyped values are escaped text,
	 * and even an empty one stays an empty element. Any other empty value becomes m:null="true",
	 * booleans are lower-cased, and unlisted types throw.
	 */
	private String xmlProperty(PropertyValue property, String outdent) throws ODataException 
	{
		if (property.dataType.equals("Edm.String") || property.dataType.equals(""))
			return outdent + "<d:" + property.columnName + ">" + StringUtils.escapeXml(property.value) + "</d:" + property.columnName + ">\r\n";
		else if (property.value.equals(""))
			return (outdent + "<d:" + property.columnName + " m:null=\"true\"/>\r\n");
		else if (property.dataType.equals("Edm.Boolean"))
			return outdent + "<d:" + property.columnName + " m:type=\"Edm.Boolean\">" + StringUtils.escapeXml(property.value.toLowerCase()) + "</d:" + property.columnName + ">\r\n";
		else if (property.dataType.equals("Edm.DateTime") 
				|| property.dataType.equals("Edm.DateTimeOffset"))
			return outdent + "<d:" + property.columnName + " m:type=\"" + property.dataType + "\">" + StringUtils.escapeXml(formatDateTime(property.value)) + "</d:" + property.columnName + ">\r\n";
		else if (property.dataType.equals("Edm.Binary")
				|| property.dataType.equals("Edm.Duration")
				|| property.dataType.equals("")
				|| property.dataType.equals("Edm.Decimal")
				|| property.dataType.equals("Edm.Double")
				|| property.dataType.equals("Edm.Single")
				|| property.dataType.equals("Edm.Guid")
				|| property.dataType.equals("Edm.Int16")
				|| property.dataType.equals("Edm.Int32")
				|| property.dataType.equals("Edm.Int64")
				|| property.dataType.equals("Edm.SByte")
				|| property.dataType.equals("Edm.Byte"))
			return outdent + "<d:" + property.columnName + " m:type=\"" + property.dataType + "\">" + StringUtils.escapeXml(property.value) + "</d:" + property.columnName + ">\r\n";
		else 
			throw ConnectionErrors.createException("ADO Core", "The type {0} is not a recognized type. " +
					"Available types are listed on " +
					"http://docs.oasis-open.org/odata/odata/v4.0/errata02/os/complete/part3-csdl/odata-v4.0-errata02-os-part3-csdl-complete.html#_Toc406397943" ,
					new Object[]{property.dataType});
	}

	/**
	 * Reparses a date or time value and writes it with the current date-time pattern.
	 */
	protected String formatDateTime(String value) throws ODataException
	{
		return converter.parse(value).format(this.dateTimeFormatString);
	}

	/**
	 * Fills propertyList (keyed by lower-cased property name) and keyColumns (internal column name
	 * to property name) from the entity set's columns. It also records the schema namespace and
	 * entity name taken from the first column, which listColumns guarantees exists.
	 */
	protected void loadColumnInfo(String entitySet, MetadataWriter context, 
			Hashtable<String, PropertyValue> propertyList, Hashtable<String, String> keyColumns, EntityMeta entityInfo) throws ODataException
	{
		ColumnDescriptor[] columns = listColumns(this.context, entitySet);
		entityInfo.schemaNamespace = columns[0].getProperty("other:schemanamespace");
		entityInfo.entityName = columns[0].getProperty("other:entityname");
		for (ColumnDescriptor column : columns) 
		{
			PropertyValue currentProperty = new PropertyValue();
			currentProperty.name = column.getName();
			currentProperty.columnName = column.getProperty("other:internalcolumnname");
			if (StringUtils.isNullOrEmpty(currentProperty.columnName))
				currentProperty.columnName = column.getName();
			// A missing internal column name falls back to the column name; "CData." columns are
			// left out of the property list.
			if (currentProperty.columnName.startsWith("CData."))	
				continue;
			currentProperty.columnType = column.getSqlType();
			currentProperty.dataType = column.getProperty("other:internaldatatype");
			currentProperty.schemaNamespace = column.getProperty("other:schemanamespace");
			if (!StringUtils.isNullOrEmpty(column.getProperty("other:iscollection")))
				currentProperty.isCollection = StringUtils.parseBoolean(column.getProperty("other:iscollection"), false);
			currentProperty.isKey = column.isKey();
			if (currentProperty.isKey)
			{
				// Only key columns are recorded here, mapping the name used in the payload to the
				// query-side name.
				keyColumns.put(currentProperty.columnName, currentProperty.name);
			}
			currentProperty.isNavigation = StringUtils.parseBoolean(column.getProperty("other:isnavigation"), false);
			if (currentProperty.isNavigation)
			{
				currentProperty.navigationEntitySet = column.getProperty("other:navigationentityset");
				currentProperty.navigationIsCollection = column.getProperty("other:naviscollection");
			}
			// The lower-cased key matches the lookup in mapProperties.
			propertyList.put(currentProperty.name.toLowerCase(), currentProperty);
		}	
	}
	
	/**
	 * Renders the entries of one navigation property. With id URLs on, an entry that has an id
	 * becomes a link. Every other entry is built inline with its key predicate as its id. The
	 * inline block is wrapped first, and the links are then appended after it.
	 */
	protected String buildFeed(String entitySet, MetadataWriter context, ConnectionProperties[] entries, String navigation, boolean navigationIsCollection, String format, String outdent) throws ODataException
	{
	    double version = getNumericVersion();
		StringBuilder feedString = new StringBuilder();
	
		EntityMeta entityInfo = new EntityMeta();
		Hashtable<String, PropertyValue> propertyList = new Hashtable<String, PropertyValue>();
		Hashtable<String, String> keyColumns = new Hashtable<String, String>();
		loadColumnInfo(entitySet, context, propertyList, keyColumns, entityInfo);

		Vector<String> links = new Vector<String>();
		String namespace = odataNamespace;
		if (version < 4.0)
			namespace = dataServicesNamespace;

		for (int i = 0; i < entries.length; i++) 
		{
			// Check for an entity id.
			if (this.useIdUrl && !StringUtils.isNullOrEmpty(entries[i].getValueAt("id", 0)))
				links.add(entries[i].getValueAt("id", 0));
			else 
			{
				String[] navigationPropertyNames = entries[i].getNames();
				// The predicate comes from the entry's own key values via the entity set's key
				// columns; each entry's names are also the property names to map.
				String buildedKeyPredicate = formatKeyPredicate(null, entitySet, getNumericVersion(), false, entries[i], "");
				// Atom entries are indented six more spaces and JSON entries two more, to sit
				// inside the wrapper added below.
				String entry = buildEntry(entries[i], format, version, entityInfo, propertyList, keyColumns, navigationPropertyNames, buildedKeyPredicate, format.equals("application/atom+xml") ? outdent + "      " : outdent + "  ");
				if (feedString.length() > 0 && !StringUtils.isNullOrEmpty(entry))
				{
					if (format.toLowerCase().contains("json"))
						feedString.append(",\r\n");
					else
						feedString.append("\r\n");
				}

				feedString.append(entry);
			}
		}

		// Records whether any inline text was produced, so the link section knows whether it needs
		// a leading separator.
		boolean StringEntries = false;
		if (!StringUtils.isNullOrEmpty(feedString.toString()))
		{
			StringEntries = true;
			if (format.equals("application/atom+xml"))
			{
				// Atom wraps inline entries in a related link holding m:inline and a feed; the
				// link type says feed for a collection and entry otherwise.
				feedString.insert(0, outdent + "<link rel=\"" + namespace + "/related/" + navigation + "\" type=\"application/atom+xml;type=" + (navigationIsCollection ? "feed" : "entry") + "\" title=\"" + navigation + "\">\r\n" +
						outdent + "  <m:inline>\r\n" +
						outdent + "    <feed>\r\n");
				feedString.append("\r\n" + outdent + "    </feed>\r\n" +
						outdent + "  </m:inline>\r\n" +
						outdent + "</link>");
			}
			else
			{
				// JSON writes "name": followed by the entries, inside square brackets only for a
				// collection.
				feedString.insert(0, outdent + "\"" + navigation + "\": " + (navigationIsCollection ? "[" : "") + "\r\n");
				feedString.append(navigationIsCollection ? "\r\n" + outdent + "]" : "");
			}
		}

		for (int i = 0; i < links.size(); i++) 
		{
			if (format.equals("application/atom+xml"))
			{
				if ((i == 0 && StringEntries) || i > 0)
					feedString.append("\r\n");
				feedString.append(outdent + "<link rel=\"" + namespace + "/related/" + navigation + "\" " +
						"type=\"application/atom+xml;type=entry\" " +
						"href=\"" + links.elementAt(i) + "\" " +
						"title=\"" + navigation + "\"/>");
			}
			else 
			{
				if (i == 0) 
				{
					if (StringEntries)
						feedString.append(",\r\n");
					feedString.append(outdent + "\"" + navigation + "@odata.bind\": " + (navigationIsCollection ? "[" : "") + "\r\n");
				}
				else
					feedString.append(",\r\n");
				feedString.append(outdent + "  \"" + links.elementAt(i) + "\"");
				if (i == links.size() -1 && navigationIsCollection)
					feedString.append("\r\n  ]");
			}
		}

		return feedString.toString(); 
	}
	
	protected String buildEntry(AuthContext entry, String format, double version, EntityMeta entityInfo, Hashtable<String, PropertyValue> propertyList, Hashtable<String, String> keyColumns, String[] navigationPropertyNames, String outdent) throws ODataException
	{
		return buildEntry(entry, format, version, entityInfo, propertyList, keyColumns, navigationPropertyNames, "", outdent);
	}
		
	/**
	 * Maps the entry's values to properties and complex types, then renders them as Atom when
	 * format is exactly "application/atom+xml" and as JSON for any other value.
	 */
	protected String buildEntry(AuthContext entry, String format, double version, EntityMeta entityInfo, Hashtable<String, PropertyValue> propertyList, Hashtable<String, String> keyColumns, String[] navigationPropertyNames, String buildedKeyPredicate, String outdent) throws ODataException
	{
		String result = "";
		Vector<PropertyValue> properties = new Vector<PropertyValue>();
		Hashtable<String,PropertyValue> complexTypes = new Hashtable<String,PropertyValue>();
		mapProperties(properties, complexTypes, entry, propertyList, navigationPropertyNames);
		if (format.equals("application/atom+xml"))
		{
			result = buildXmlEntry(properties, complexTypes, version, entityInfo.schemaNamespace, entityInfo.entityName, buildedKeyPredicate, outdent);
		}
		else
		{
			result = buildJsonEntry(properties, complexTypes, version, entityInfo.schemaNamespace, entityInfo.entityName, buildedKeyPredicate, outdent);
		}	
		return result;
	}
	
	/**
	 * Parses the chosen version text, using defaultVersion as the fallback passed to parseDouble.
	 */
	protected double getNumericVersion() throws ODataException
	{
		return StringUtils.parseDouble(getODataVersion(), defaultVersion);
	}

	/**
	 * Returns the explicit format when set. Otherwise it returns "application/json" when either
	 * the detected or the configured format equals JSON, ignoring case, and "application/atom+xml"
	 * in every other case.
	 */
	protected String getFormat() throws ODataException
	{
		String format = "application/atom+xml";
		if (!this.dataFormat.equals(""))
			format = this.dataFormat;
		else
		{
			String detected = this.connection.getProperty("_DetectedDataFormat");
			String input = this.connection.getProperty("DataFormat");

			if ((!StringUtils.isNullOrEmpty(detected) && detected.equalsIgnoreCase("JSON")) 
					|| (!StringUtils.isNullOrEmpty(input) && input.equalsIgnoreCase("JSON")))	
				format = "application/json";
		}

		return format;
	}
	
	/**
	 * Finds the single primary key column of an entity set and stores it in primaryKeyList under
	 * propertyName. Columns named id or etag are ignored while the matching switch is on. A second
	 * key column is an error, and so is finding none.
	 */
	protected void addPrimaryKey(Hashtable<String, ColumnDescriptor> primaryKeyList, String propertyName, String entity) throws ODataException
	{
		if (primaryKeyList.contains(propertyName))
			return;

		ColumnDescriptor result = null;
		ColumnDescriptor[] columns = listColumns(this.context, entity);
		int keyCount = 0;
		for (ColumnDescriptor c : columns)
		{
			String columnName = c.getProperty("other:internalcolumnname");
			if (StringUtils.isNullOrEmpty(columnName))
				columnName = c.getName();

			// If using etags and ids, ignore the etag and id columns when determining keys.
			if ((columnName.toLowerCase().equals("id") && this.useIdUrl)
					|| (columnName.toLowerCase().equals("etag") && this.useEtags))
				continue;

			// The error on a second key is raised at once, before the remaining columns are
			// checked.
			if (c.isKey())
			{
				keyCount++;
				if (keyCount > 1)
					throw ConnectionErrors.createException("InsertUpdate", "You must use ID Urls and specify the ID Url if you want to reference an entity with multiple primary keys.", new Object[0]);
				else
					result = c;
			}
		}

		if (result == null)
			throw ConnectionErrors.createException("InsertUpdate", "Unable to resolve a primary key for the column {0}. There may be a problem with the definition of the {1} table.", new Object[]{propertyName, entity});

		primaryKeyList.put(propertyName, result);
	}
	
	/**
	 * Builds and runs one insert or update. It writes each supplied input of the query table into
	 * the request bag as a property or link. It then sets url, entityset and id, adds version,
	 * format and excludetype, executes the provider and writes the returned entries as rows. The
	 * id argument must not be null; an empty one asks for a key predicate built from the bag.
	 */
	protected void populateRequest(MetadataWriter context, Hashtable<String, ColumnDescriptor> primaryKeyList, ConnectorProvider provider, String entitySet, String odataUrl, String id) throws ODataException
	{
		// Entity name and schema namespace come from the first column of the query's table.
		SqlText query = (SqlText)context.getAttribute("query");
		ColumnDescriptor[] columns = listColumns(context, query.getTable().getName());
		this.properties.setValue("entityname", columns[0].getProperty("other:entityname"));
		this.properties.setValue("schemanamespace", columns[0].getProperty("other:schemanamespace"));
		for (int i = 0; i < columns.length; i++)
		{
			String propertyType = columns[i].getProperty("other:internaldatatype");
			if (StringUtils.isNullOrEmpty(propertyType))
				propertyType = getEdmTypeName(columns[i].getSqlType());

			String builderColumn = columns[i].getProperty("other:internalcolumnname");
			boolean iterateCollection = false;
			if (!StringUtils.isNullOrEmpty(columns[i].getProperty("other:iscollection")))
				iterateCollection = StringUtils.parseBoolean(columns[i].getProperty("other:iscollection"), false);
			// A collection column's type is sent as, for example, "#Collection(Edm.String)".
			if (iterateCollection == true)
				propertyType = "#Collection(" + propertyType + ")";
			String queryColumn = columns[i].getName();
			// Columns whose internal name starts with "CData." are never sent.
			if (StringUtils.isNullOrEmpty(builderColumn) == false && builderColumn.startsWith("CData."))
				continue;
			// When no internal name exists, the query column name is used, and id or etag columns
			// are skipped under the matching switch.
			if (StringUtils.isNullOrEmpty(builderColumn))
			{
				builderColumn = queryColumn;
				if ((builderColumn.toLowerCase().equals("id") && this.useIdUrl)
						|| (builderColumn.toLowerCase().equals("etag") && this.useEtags))
					continue;
			}
			// Only columns whose input value is non-empty produce request data.
			if (!StringUtils.isNullOrEmpty(this.context.getInputValue(columns[i].getName())))
			{
				if (StringUtils.parseBoolean(columns[i].getProperty("other:isnavigation"), false))
				{
					String value = this.context.getInputValue(queryColumn);
					ConnectionProperties[] entries = new ConnectionProperties[1];
					// Inline data is recognized as in buildLinks: "#temp" after the first
					// character, or a leading '<', '[' or '{'.
					if (value.toLowerCase().indexOf("#temp") > 0 || (value.indexOf('<') == 0 || value.indexOf('[') == 0 || value.indexOf('{') == 0))
					{
						try
						{
							entries = EntityResolver.parseEntries(this.connection.getSession(), value, queryColumn, builderColumn, true, true);
							EntityResolver.releaseTemp(this.connection.getSession(), value);
						}
						catch (Exception e)
						{
							throw new ServiceRuntimeException(e);
						}
					}
					else 
					{
						if (!useIdUrl)
							throw ConnectionErrors.createException("InsertUpdate", "UseIdUrl must be set to true in order to link to an existing record on insert or update.", new Object[0]);

						ConnectionProperties entry = this.context.createProperties();
						entries[0] = entry;

						// Expand a key value that is not already a URL into a key predicate.
						if (value.toLowerCase().indexOf("http://") != 0 && value.toLowerCase().indexOf("https://") != 0)
						{
							// A bare key is resolved against the single key of the navigation
							// entity set and turned into a predicate, for example "5" into
							// "Orders(OrderID=5)".
							addPrimaryKey(primaryKeyList, queryColumn, columns[i].getProperty("other:navigationentityset"));
							ColumnDescriptor key = primaryKeyList.get(queryColumn);
							value = formatKeyValue(new PropertyValue(key), columns[i].getProperty("other:navigationentityset"), getNumericVersion(), value);
						}

						entry.setValue("id", value);
					}

					boolean navIsCollection = StringUtils.parseBoolean(columns[i].getProperty("other:naviscollection"), false);	
					String format = getFormat();
					// The rendered link text is stored as link#, and only when it is not empty;
					// its format follows getFormat.
					String currentLink = buildFeed(columns[i].getProperty("other:navigationentityset"), context, entries, builderColumn, navIsCollection, format, "  ");	
					if (!StringUtils.isNullOrEmpty(currentLink))
						this.properties.setValue("link#", currentLink);
				}
				else
				{
					// A plain column is sent as three values: the payload property name, the input
					// value and the Edm type.
					this.properties.setValue("propertyname#", builderColumn);
					String value = this.context.getInputValue(columns[i].getName());
					// a Boolean given as 1 or 0, as MySQL clients write it, is sent as true or false
					this.properties.setValue("propertyvalue#", "Edm.Boolean".equals(propertyType) && ("1".equals(value) || "0".equals(value)) ? "" + value.equals("1") : value);
					this.properties.setValue("propertytype#", propertyType);
				}	
			}
		}

		// The query's table must match exactly one view or table, or findTable throws.
		TableInfo originalEntity = findTable(context, query.getTable().getName());

		String entityPart = "";
		if (!StringUtils.isNullOrEmpty(odataUrl))
			properties.setValue("url", odataUrl);
		else if (!StringUtils.isNullOrEmpty(originalEntity.getProperty("tablehref")))
		{
			String urlText = originalEntity.getProperty("tablehref");
			if (!StringUtils.isNullOrEmpty(urlText) && urlText.startsWith("http"))
			{
				if (urlText.endsWith("/"))
					urlText = urlText.substring(0, urlText.length() - 1);
				properties.setValue("url", urlText.substring(0, urlText.lastIndexOf("/")));
				entityPart = urlText.substring(urlText.lastIndexOf("/") + 1);
			}
		}

		// Without an entity part from the URL, the entitySet argument is used, then the table
		// name.
		if (StringUtils.isNullOrEmpty(entityPart))
			entityPart = !StringUtils.isNullOrEmpty(entitySet) ? entitySet : originalEntity.getName();
		properties.setValue("entityset", entityPart);
		// An explicit id wins; otherwise the predicate is built from the key values found in the
		// request bag.
		properties.setValue("id", !id.equals("") ? id : formatKeyPredicate(null, originalEntity.getName(), getNumericVersion(), false, this.properties, ""));

		addVersionProperty(properties);
		addFormatProperty(properties);
		
		properties.setValue("excludetype", "" + excludeType);

		// The entries returned by the provider are the response that is written out below.
		ConnectionProperties[] entries = context.execute(provider, properties);

		String key = "";
		// When id URLs are on but the first response entry has no entry:id, a key predicate is
		// built from its "properties:" values and emitted as the row id.
		if (useIdUrl && entries.length > 0 && StringUtils.isNullOrEmpty(entries[0].getValue("entry:id")))
			key = buildKeyPredicate(null, originalEntity, getNumericVersion(), true, entries[0], "");
		writeResults(entries, key);
	}
		
	/**
	 * Maps each lower-cased internal column name, with dots replaced by underscores, to its query
	 * column name. It skips columns with no internal name, "CData." names, navigation columns and
	 * names that already equal the column name. It also skips "id" and "etag" names, bare or
	 * followed by a numeric tail, while the matching connection switch, true by default, is on.
	 */
	public Hashtable<String,String> mapColumnNames(ColumnDescriptor[] columns) throws ODataException
	{
		Hashtable<String, String> columnMap = new Hashtable<String, String>();
		for (int i = 0; i < columns.length; i++)
		{
			String columnName = columns[i].getProperty("other:internalcolumnname"); 
			if (StringUtils.isNullOrEmpty(columnName) || columnName.indexOf("CData.") == 0 || (StringUtils.parseBoolean(columns[i].getProperty("other:isnavigation"), false)))
				continue;
			// Dots become underscores, so "Address.City" is keyed as "address_city".
			columnName = columnName.replace(".", "_");
			if (StringUtils.namesEqual(columnName, columns[i].getName()))
				continue;
			String key = columnName.toLowerCase();
			// For example "id" and "id2" are skipped when UseIdUrl is on; "etag" and "etag3" are
			// skipped when UseEtags is on.
			if ((connection.getBooleanProperty("UseIdUrl", true) && key.indexOf("id") == 0 && (key.length() == 2 || StringUtils.isNumeric(key.substring(2))))
					|| (connection.getBooleanProperty("UseEtags", true) && key.indexOf("etag") == 0 && (key.length() == 4 || StringUtils.isNumeric(key.substring(4)))))
				continue;
			columnMap.put(key, columns[i].getName());
		}

		return columnMap;
	}
}
