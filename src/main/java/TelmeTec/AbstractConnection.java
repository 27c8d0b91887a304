/*
 * Holds one data-source connection's state: a property table keyed by normalized names, a lazily
 * built ServiceConnection engine, a CacheManager of table and column metadata, logging targets and
 * the parser's locale. open() runs initialize(), which applies settings strings and the runtime
 * settings file, sets up logging, connects the engine and fills catalog and schema defaults. Only
 * at its end does it register the object in ConnectionPool and mark it connected; close() undoes
 * this through runDisconnect and resetState. Metadata requests for tables, views, columns,
 * procedures and parameters consult the metadata cache first and otherwise ask the engine,
 * optionally wrapped in a CachingEngine, upper-casing identifiers when UpperCaseIdentifiers is
 * set.
 */
package TelmeTec;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/*
 * Base class for connections to the Office365 data source.
 */
public abstract class AbstractConnection implements PropertyHolder, DataConnection {

    /**
     * Shared by every instance. It guards nextId in nextInstanceId and serializes the table, view,
     * procedure and parameter schema queries across all connections.
     */
    public static final Object LOCK = new Object();

    /**
     * Read and advanced only under LOCK, so the first instance's connectionName is "1", the next
     * "2", and so on.
     */
    private static long nextId = 1;

	/**
	 * Catalog reported when none is configured before connecting, and the single catalog listed
	 * when multiple catalogs are not supported.
	 */
	public static final String CATALOG_DEFAULT = "CData";

	/**
	 * Property key that buildConnectionString always leaves out of its output.
	 */
	public static final String CONNECTION_OBJECT_KEY = "connectionobject";

	public static final int NO_LIMIT = -1;

	public static final int FLAG_16 = 16;

	public static final int FLAG_256 = 256;

	public static final int FLAG_4096 = 4096;

	public static final int FLAG_65536 = 65536;

	public static final int FLAG_1048576 = 1048576;

	public static final int FLAG_16777216 = 16777216;

	public static final String DEFAULT_TIMEOUT = "600";

	public int connectionIndex = -1;

	// The row limit of the trial licence, which this program does not hold: nothing sets it, and NO_LIMIT means no limit.
	int maxRows = NO_LIMIT;

	/**
	 * Per-connection table and column metadata store. applyProperty disables it on every call, and
	 * initialize enables it again only after the defaults are applied.
	 */
	private CacheManager metadataCache;
	/**
	 * Rebuilt as a whole by indexMetadata; null until that runs for the first time.
	 */
	private MetadataIndex metadataIndex;

	private Listener listener;

	/**
	 * Values are stored under the keys applyProperty produces: StringUtil.toKey with all
	 * whitespace removed. resetState replaces this with an empty table.
	 */
	private Hashtable<String, String> properties;

	private SqlParser parser = new SqlParser();

	private String sessionId = RandomIdGenerator.randomHexId();

	/**
	 * Set by setupLogging when a log file or event sink is configured. While it is null,
	 * logMessage writes only to logSink.
	 */
	private String logHandle = null;

	/**
	 * Sequential id from nextInstanceId. It appears in every log line and is returned for the
	 * _userconnection property.
	 */
	private String connectionName = null;

	private Cursor cursor;

	private ConnectionHelper helper;

	/**
	 * Becomes true only as the last step of initialize and false again in resetState. While it is
	 * true, setProperty ignores keys that do not start with "_".
	 */
	private boolean connected = false;

	private LogSink logSink = null;

	public AbstractConnection() {
		this(null);
	}

	/**
	 * The source string goes to the parser. Properties start empty, so settings must be supplied
	 * through setProperty before open() for initialize to see them.
	 */
	public AbstractConnection(String source) {
		properties = new Hashtable<String, String>();
		connectionName = nextInstanceId();
		metadataCache = new CacheManager(this);
		listener = null;
		parser.setSource(source);
	}

	/**
	 * Reads the catalog from the property named by the CatalogProperty setting, or from "catalog"
	 * when that setting is empty. Before connecting, a null catalog becomes CATALOG_DEFAULT. A
	 * value StringUtil.isEmpty reports empty becomes "". Example: unconnected with no property set
	 * gives "CData", or "CDATA" under UpperCaseIdentifiers.
	 */
	public String getCatalog() {
		String catalogProperty = Config.settings.getString(SettingKeys.CatalogProperty);
		String catalog;
		if (StringUtil.isEmpty(catalogProperty)) {
			catalog = getProperty("catalog");
		} else {
			catalog = getProperty(catalogProperty);
		}
		if (!connected) {
			if (catalog == null) {
				catalog = CATALOG_DEFAULT;
			}
		}
		if (StringUtil.isEmpty(catalog)) {
			catalog = "";
		}
		if (isUpperCaseIdentifiers()) {
			catalog = catalog.toUpperCase();
		}
		return catalog;
	}

	/**
	 * getActiveSchema is tried first. Only when it gives null or "" is the schema read from the
	 * SchemaProperty-named property or from "schema". Before connecting, a still-null schema
	 * becomes "Office365", and the result is upper-cased under UpperCaseIdentifiers.
	 */
	public String getSchema() {
		String schema = getActiveSchema();
		if (schema == null || schema.length() <= 0) {
			String schemaProperty = Config.settings.getString(SettingKeys.SchemaProperty);
			if (StringUtil.isEmpty(schemaProperty)) {
				schema = getProperty("schema");
			} else {
				schema = getProperty(schemaProperty);
			}
		}
		if (!connected) {
			if (schema == null) {
				schema = "Office365";
			}
		}
		if (isUpperCaseIdentifiers()) {
			schema = schema.toUpperCase();
		}
		return schema;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Every key starting with "_persist" is removed and all other properties are kept.
	 */
	protected void clearPersistProperties() {
		Enumeration keys = properties.keys();
		while (keys.hasMoreElements()) {
			Object key = (String)keys.nextElement();
			if (key instanceof String) {
				String property = (String)key;
				if (!property.startsWith("_persist")) {
					continue;
				}
				properties.remove(property);
			}
		}
	}

	public abstract RowResolver createRowResolver();

	/**
	 * initialize() does the work. Any failure is logged at level 0 together with the encoded
	 * connection string and rethrown as a ConnectionException DriverException. On success, version
	 * and connection string are logged at level 1, and ConnectOnOpen=true also opens the engine
	 * through connectEngine.
	 */
	public void open() throws DriverException {
		StringBuilder sbLogMsg = new StringBuilder();
		String edition = parser.getEdition();
		try {
			initialize();
		} catch (Exception e) {
			sbLogMsg.append("Failed to open Office365 connection. Version: [6121].");
			if (!StringUtil.isEmpty(edition)) {
				sbLogMsg.append(" Edition: [" + edition + "].");
			}
			logMessage(sbLogMsg.toString(), 0);
			logMessage("Connection String: " + buildConnectionString(false, true), 0);
			throw new DriverException("ConnectionException", DatabaseException.messageOf(e));
		}
		sbLogMsg.append(Messages2.format("Opened {0} connection. Version: {1}.", "Office365", "6121"));
		if (!StringUtil.isEmpty(edition)) {
			sbLogMsg.append(Messages2.format("Edition: [{0}].", edition));
		}
		this.logMessage(sbLogMsg.toString(), 1);
		logMessage(Messages2.format("Connection String: {0}", buildConnectionString(false, true)), 1);
		boolean connectOnOpen = getBooleanProperty("ConnectOnOpen", false);
		if (connectOnOpen) {
			this.connectEngine();
		}
	}

	/**
	 * Disconnect and reset run only while connected. runDisconnect catches engine failures itself,
	 * so an exception here comes from resetState. The log handle is closed and cleared only when
	 * no exception escaped.
	 */
	public void close() throws DriverException {
		try {
			if (connected) {
				runDisconnect();
				resetState();
			}
		} catch (Exception e) {
			logMessage("Failed to close Office365 connection. " + StringUtil.exceptionText(e), 1);
			throw new DriverException("ConnectionException", DatabaseException.messageOf(e));
		}
		logMessage(Messages2.format("Closed {0} connection.", "Office365"), 1);
		Logger2.close(logHandle);
		logHandle = null;
	}

	/**
	 * getEngine creates the engine on first use. Any failure of its open() is wrapped as a
	 * ConnectionException.
	 */
	public void connectEngine() throws DriverException {
		ServiceConnection conn = getEngine();
		try {
			conn.open();
		} catch (Exception e) {
			throw new DriverException("ConnectionException", DatabaseException.messageOf(e));
		}
	}

	/**
	 * Walks the duplicate() chain, including its last engine, and cancels the first cancellable
	 * engine found.
	 */
	public void cancelPending() throws DriverException {
		ServiceConnection conn = getEngine();
		try {
			for (; conn != null; conn = conn.duplicate()) {
				if (conn instanceof CancellableEngine) {
					((CancellableEngine)conn).cancel();
					return;
				}
			}
		} catch (Exception e) {
			throw new DriverException("ConnectionException", DatabaseException.messageOf(e));
		}
	}

	/**
	 * With SupportsMultipleCatalogs on, the engine's listTables answers, and null is returned if
	 * it throws. Otherwise the list is the single default catalog.
	 */
	public String[] getCatalogs() {
		String[] catalogs = null;
		if (Config.settings.getBoolean(SettingKeys.SupportsMultipleCatalogs, false)) {
			try {
				catalogs = ((ServiceConnection)getEngine()).listTables();
			} catch (Exception e) {
				//Do nothing
			}
		} else {
			catalogs = new String[] {CATALOG_DEFAULT};
		}
		return catalogs;
	}

	/**
	 * With SupportsMultipleSchemas on, the engine's describeTable answers for the catalog, and
	 * null is returned if it throws. Otherwise the list is one entry, CData/Office365.
	 */
	public SchemaInfo[] getSchemas(String catalog) {
		SchemaInfo[] schemas = null;
		if (Config.settings.getBoolean(SettingKeys.SupportsMultipleSchemas, false)) {
			try {
				schemas = ((ServiceConnection)getEngine()).describeTable(catalog);
			} catch (Exception e) {
				//Do nothing
			}
		} else {
			schemas = new SchemaInfo[] {new SchemaInfo(CATALOG_DEFAULT, "Office365")};
		}
		return schemas;
	}

	public TableInfo[] getTables(String catalog, String schema) throws Exception {
		return queryTableSchema(catalog, schema, null);
	}

	public TableInfo[] getViews(String catalog, String schema) throws Exception {
		return queryViewSchema(catalog, schema, null);
	}

	/**
	 * Returns one table's columns, either from the metadata cache (logged at level 4) or from the
	 * engine. An engine result can hold several tables' columns. With AllowListExtraColumns they
	 * are grouped by table, every group is cached under its table name, and the group matching the
	 * request is returned. Example: asking for "a" and receiving rows for "a" and "b" caches both
	 * groups and returns "a". Throws when no matching, non-empty group exists.
	 */
	public ColumnDescriptor[] getColumns(String catalog, String schema, String table) throws Exception {

		ColumnDescriptor[] columns = null;

		StringBuffer sbLogMessage = new StringBuffer();
		sbLogMessage.append(Messages2.format("Executed column schema query: [{0}], ", table));

		long start = System.currentTimeMillis();
		int level = 1;

		try {
			// Synchronizes on the lock CacheManager.getNamedLock gives for this table name rather
			// than on the shared LOCK.
			synchronized (CacheManager.getNamedLock(table)) {
				ColumnDescriptor[] allColumns = null;
				metadataCache.clearCache();
				ColumnDescriptor[] allValues = metadataCache.getColumns(table);
				if (allValues == null) {
					logMessage(Messages2.format("Executing column schema query: [{0}]. ", table), 2);
					ServiceConnection engine = this.getEngine();
					if (this.getBooleanProperty("cachemetadata", false)) {
						engine = new CachingEngine(this, engine);
					}
					allValues = engine.queryValues(catalog, schema, table);
					List<ColumnDescriptor[]> allGroups = new ArrayList<ColumnDescriptor[]>();
					if (Config.settings.isEnabled(SettingKeys.AllowListExtraColumns)) {
						// Groups are keyed by lower-cased table name. Rows with no table name go
						// to the requested table, and ordinal restarts at 0 whenever a table key
						// appears for the first time.
						Hashtable<String, List<ColumnDescriptor>> groups = new Hashtable<String, List<ColumnDescriptor>>();
						int ordinal = 0;
						for (ColumnDescriptor column : allValues) {
							String tableName = column.getTableName();
							if (StringUtil.isEmpty(tableName)) {
								tableName = table;
							}
							String tableKey = tableName.toLowerCase();
							List<ColumnDescriptor> list;
							if (groups.containsKey(tableKey)) {
								list = groups.get(tableKey);
							} else {
								list = new ArrayList<ColumnDescriptor>();
								groups.put(tableKey, list);
								ordinal = 0;
							}
							list.add(new ColumnDescriptor(ordinal++, column));
						}
						// Hashtable enumeration order is unspecified, so the order of groups, and
						// which matching group is seen first, need not follow the engine's row
						// order.
						Enumeration keys = groups.keys();
						while(keys.hasMoreElements()) {
							Object key = (String)keys.nextElement();
							List<ColumnDescriptor> list = groups.get(key);
							allGroups.add(list.toArray(new ColumnDescriptor[list.size()]));
						}
					} else {
						allGroups.add(allValues);
					}
					for (ColumnDescriptor[] group : allGroups) {
						ColumnDescriptor[] groupColumns = group;
						// Under UpperCaseIdentifiers each column is rebuilt with its type name,
						// remarks, table name and column name upper-cased. All other fields are
						// copied as they are.
						if (this.isUpperCaseIdentifiers()) {
							List<ColumnDescriptor> modified = new ArrayList<ColumnDescriptor>();
							for (ColumnDescriptor cCol : groupColumns) {
								modified.add(
										new ColumnDescriptor(cCol.getCatalog(),
												cCol.getSchema(),
												this.toUpperIfNeeded(cCol.getTypeName()),
												this.toUpperIfNeeded(cCol.getRemarks()),
												this.toUpperIfNeeded(cCol.getTableName()),
												this.toUpperIfNeeded(cCol.getColumnName()),
												cCol.getDataType(),
												cCol.getSize(),
												cCol.getDecimalDigits(),
												cCol.getRadix(),
												cCol.getNullable(),
												cCol.getRemarks2(),
												cCol.getDefault(),
												cCol.isHidden(),
												cCol.getOrdinal(),
												cCol.isReadOnly(),
												cCol.isKey(),
												cCol.getOrder(),
												cCol.getExtra(),
												cCol.getReference(),
												cCol.getWidth()
										)
								);
							}
							groupColumns = modified.toArray(new ColumnDescriptor[modified.size()]);
						}
						// A group's table name comes from its first column and falls back to the
						// requested table. A match on InternalTableName is checked before a match
						// on the plain table name. Only the first matching group becomes the
						// result.
						String columnTable = null;
						String columnTableVal = null;
						if (groupColumns.length > 0) {
							columnTable = groupColumns[0].getTableName();
							columnTableVal = groupColumns[0].getInfo("InternalTableName");
						}
						if (StringUtil.isEmpty(columnTable)) {
							columnTable = table;
						}
						if (allColumns == null) {
							if (table != null) {
								if (StringUtil.sameName(columnTableVal, table)) {
									columnTable = groupColumns[0].getTableName();
									allColumns = groupColumns;
								} else if (StringUtil.sameName(columnTable, table)) {
									allColumns = groupColumns;
								}
							}
						}
						// A group is cached only when its table has no cached columns yet, so an
						// existing entry is not overwritten here.
						if (metadataCache.getColumns(columnTable) == null) {
							metadataCache.putColumns(columnTable, groupColumns);
						}
					}
				} else {
					// Cache hit: both the start message and the final success line use level 4
					// instead of 2 and 1.
					allColumns = allValues;
					level = 4;
					logMessage(Messages2.format("Executing column schema query: [{0}]. ", table), level);
				}
				columns = allColumns;
				if (columns == null || columns.length <= 0) {
					throw ErrorFactory.create("ConnectionException", "Unable to retrieve columns for table [{0}].", new Object[] {table});
				}
				long end = System.currentTimeMillis();
				// allValues.length counts every column the engine or cache returned, across all
				// groups, not just the returned table's columns.
				sbLogMessage.append(Messages2.format("Success: {0} results ({1} ms).", allValues.length, end - start));
				logMessage(sbLogMessage.toString(), level);
			}
		} catch (Exception e) {
			sbLogMessage.append(Messages2.format("Error: {0}", StringUtil.exceptionText(e)));
			logMessage(sbLogMessage.toString(), 1);
			throw e;
		}

		return columns;

	}

	/**
	 * A null name asks for every procedure.
	 */
	public ProcedureInfo[] getProcedures(String catalog, String schema) throws Exception {
		return queryProcedureSchema(catalog, schema, null);
	}

	/**
	 * Fetches the procedure's parameters from the engine under LOCK; nothing is cached here. With
	 * UpperCaseIdentifiers, each parameter is rebuilt with its name, type and type name
	 * upper-cased.
	 */
	public ParamInfo[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception {
		StringBuffer sbLogMessage = new StringBuffer();
		sbLogMessage.append(Messages2.format("Executed procedure parameters schema query: [{0}]. ", procedure));
		long start = System.currentTimeMillis();
		try {
			synchronized (AbstractConnection.LOCK) {
				ServiceConnection engine = this.getEngine();
				if (this.getBooleanProperty("cachemetadata", false)) {
					engine = new CachingEngine(this, engine);
				}
				List<ParamInfo> pList = new ArrayList<ParamInfo>();
				ParamInfo[] params = engine.queryKeys(catalog, schema, procedure);
				if (this.isUpperCaseIdentifiers()) {
					for (ParamInfo pInfo : params) {
						pList.add(
								new ParamInfo(pInfo.getCatalog(),
										pInfo.getSchema(),
										toUpperIfNeeded(pInfo.getName()),
										toUpperIfNeeded(pInfo.getType()),
										pInfo.getDataType(),
										toUpperIfNeeded(pInfo.getTypeName()),
										pInfo.getLength(),
										pInfo.getScale(),
										pInfo.getRadix(),
										pInfo.getNullable(),
										pInfo.getRemarks(),
										pInfo.getDefault(),
										pInfo.getOrdinal(),
										pInfo.getKind(),
										pInfo.getSourceName()
								)
						);
					}
					params = pList.toArray(new ParamInfo[pList.size()]);
				}
				long end = System.currentTimeMillis();
				sbLogMessage.append(Messages2.format("Success: {0} results ({1} ms).", params.length, end - start));
				logMessage(sbLogMessage.toString(), 1);
				return params;
			}
		} catch (Exception e) {
			sbLogMessage.append(Messages2.format("Error: {0}", StringUtil.exceptionText(e)));
			logMessage(sbLogMessage.toString(), 1);
			throw e;
		}
	}

	/**
	 * Takes a LIKE-style name; queryTablesWithPattern explains how leading and trailing % are
	 * handled.
	 */
	public TableList getTables(String catalog, String schema, String nameLike) throws DriverException {
		return queryTablesWithPattern(catalog, schema, nameLike, TableType.ST_TABLE, false, true);
	}

	public TableList listTablesFiltered(String catalog, String schema, String table, boolean filterSystem) throws DriverException {
		return queryTablesWithPattern(catalog, schema, table, TableType.ST_TABLE, filterSystem, true);
	}

	public TableList listViews(String catalog, String schema, String nameLike) throws DriverException {
		return queryTablesWithPattern(catalog, schema, nameLike, TableType.ST_VIEW, false, true);
	}

	public TableList listViewsFiltered(String catalog, String schema, String view, boolean filterSystem) throws DriverException {
		return queryTablesWithPattern(catalog, schema, view, TableType.ST_VIEW, filterSystem, true);
	}

	public NamedItemList listProcedures(String catalog, String schema, String procedure) throws DriverException {
		return queryProcedures(catalog, schema, procedure, true);
	}

	/**
	 * With a procedure name, returns that procedure's parameters. With a null or empty name, it
	 * lists every procedure and concatenates their parameters by calling itself once per name.
	 */
	public ParamList listProcedureParams(String catalog, String schema, String procedure) throws DriverException {
		if (!StringUtil.isEmpty(procedure)) {
			try {
				return queryProcedureParams(catalog, schema, procedure, true);
			} catch (Exception e) {
				throw new DriverException("ConnectionException", DatabaseException.messageOf(e));
			}
		} else {
			NamedItemList procedures = listProcedures(catalog, schema, null);
			ParamList allParams = new ParamList();
			for (int i=0; i<procedures.size(); i++) {
				ParamList procedureParams = listProcedureParams(catalog, schema, procedures.getName(i));
				allParams.addAll(procedureParams);
			}
			return allParams;
		}
	}

	/**
	 * A named table is normalized and queried with hidden columns left out. With no name, it lists
	 * all tables and views and gathers their columns through one recursive call per table, each
	 * going through getColumns.
	 */
	public ColumnList2 listColumns(String catalog, String schema, String tableName) throws DriverException {
		String name = NameUtil.normalize(tableName != null ? tableName : "");
		if (!StringUtil.isEmpty(name)) {
			try {
				return queryColumns(catalog, schema, name, false, true);
			} catch (Exception e) {
				throw new DriverException("ConnectionException", DatabaseException.messageOf(e));
			}
		}
		TableList tables = new TableList();
		tables.addAll(getTables(catalog, schema, null));
		tables.addAll(listViews(catalog, schema, null));
		ColumnList2 cList = new ColumnList2();
		for (int i=0; i<tables.size(); i++) {
			cList.addAll(listColumns(tables.getCatalog(i), tables.getSchema(i), tables.getName(i)));
		}
		return cList;
	}

	/**
	 * Keeps columns that are keys or carry a reference. Any reference must contain a dot
	 * separating table and column, or the whole call fails. Example: "Orders.Id" passes, while
	 * "Orders" throws a ConnectionException.
	 */
	public ReferenceList listReferences(String catalog, String schema, String table) throws DriverException {
		ColumnList2 cList = listColumns(catalog, schema, table);
		List<ColumnDescriptor> cKeyList = new ArrayList<ColumnDescriptor>();
		for (int i=0; i<cList.size(); i++) {
			ColumnDescriptor cLink = cList.get(i);
			boolean isKey = cLink.isKey();
			String referenceInfo = cLink.getReference();
			boolean isRef = !StringUtil.isEmpty(referenceInfo);
			if (isRef) {
				if (referenceInfo.indexOf('.') == -1) {
					throw ErrorFactory.create("ConnectionException", "Reference [{0}] does not contain table name and column name.", new Object[] {referenceInfo});
				}
			}
			if (isKey || isRef) {
				cKeyList.add(cLink);
			}
		}
		return new ReferenceList(cKeyList.toArray(new ColumnDescriptor[cKeyList.size()]));
	}

	public ConnectionHelper getHelper() {
		if (helper == null) {
			return new ConnectionHelper(this);
		}
		return helper;
	}

	/**
	 * Returns column lists keyed by lower-cased table name for every table reached from the source
	 * and its refs.
	 */
	public Hashtable<String, ColumnList2> collectTableInfo(TableSource source, TableRefs<TableRef> refs) throws Exception {
		Hashtable<String, ColumnList2> ht = new Hashtable<String, ColumnList2>();
		collectTableInfoInto(ht, source, refs);
		return ht;
	}

	/**
	 * Set through setCursor and closed by resetState.
	 */
	public Cursor getCursor() {
		return cursor;
	}

	/** The rows the engine's metadata (sys_) operations returned, by operation, or null. */
	public MetadataIndex getMetadataIndex() {
		return metadataIndex;
	}

	/** Keeps copies of a metadata operation's rows, named by "@table", in place of the ones kept before. */
	void indexMetadata(String table, List<AuthContext> rows) {
		List<AuthContext> all = new ArrayList<AuthContext>();
		for (AuthContext row : metadataIndex == null ? all : metadataIndex.getAllRows()) {
			if (!table.equalsIgnoreCase(row.get("@table"))) {
				all.add(row);
			}
		}
		for (AuthContext row : rows) {
			// The @table tag is set on a fresh AuthContext filled by copyFrom, not on the caller's
			// row.
			AuthContext copy = new AuthContext();
			copy.copyFrom(row);
			copy.put("@table", table);
			all.add(copy);
		}
		// The index is rebuilt over all kept rows, keyed by the @table column.
		metadataIndex = new MetadataIndex(all, "@table");
	}

	/**
	 * Drops the reference without closing the cursor; only resetState closes it.
	 */
	public void clearCursor() {
		cursor = null;
	}

	public List<String> getKeys() {
		return getPropertyNames();
	}

	/** The folder this program's code was loaded from; the working folder when that is unknown. */
	String getAppDirectory() {
		try {
			return new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		} catch (Exception e) {
			return new File(".").getAbsolutePath();
		}
	}

	/**
	 * Returns the stored, normalized keys in Hashtable order, without values.
	 */
	public List<String> getPropertyNames() {
		List<String> mList = new ArrayList<String>();
		Enumeration keys = properties.keys();
		while(keys.hasMoreElements()) {
			mList.add((String)keys.nextElement());
		}
		return mList;
	}

	/**
	 * Before connecting every key is stored. Once connected, only keys starting with "_" still
	 * reach applyProperty, so ordinary settings stay fixed on a live connection.
	 */
	public void setProperty(String key, String value) {
		if (!this.isConnected() || key == null || key.startsWith("_")) {
			applyProperty(key, value);
		}
	}

	/**
	 * Looks up the key after StringUtil.toKey. Two names are answered without being stored:
	 * _userconnection returns connectionName, and _defaultlocation returns Location. When Location
	 * is empty, _defaultlocation gives the parent folder of the data directory, or null if that
	 * lookup throws. Any other missing key gives null.
	 */
	public String getProperty(String key) {
		String cacheKey = StringUtil.toKey(key);
		if (properties.containsKey(cacheKey)) {
			return properties.get(cacheKey);
		} else if (StringUtil.sameText("_userconnection", key)) {
			return connectionName;
		} else if (StringUtil.sameText("_defaultlocation", key)) {
			String location = getProperty("Location");
			if (location == null || location.length() <= 0) {
				try {
					location = new File(getDataDirectory()).getParent();
				} catch (Exception e) {
					//Do nothing
				}
			}
			return location;
		} else {
			return null;
		}
	}

	/**
	 * Returns defValue when StringUtil.toBoolean throws a DriverException.
	 */
	public boolean getBooleanProperty(String key, boolean defValue) {
		try {
			return StringUtil.toBoolean(getProperty(key), defValue);
		} catch(DriverException e) {
			return defValue;
		}
	}

	/**
	 * Returns defValue when StringUtil.toInt throws a DriverException.
	 */
	public int getIntProperty(String key, int defValue) {
		try {
			return StringUtil.toInt(getProperty(key), defValue);
		} catch(DriverException e) {
			return defValue;
		}
	}

	public void setBatchMode(boolean value) {
		batchMode = value;
	}

	public boolean isBatchMode() {
		return batchMode;
	}

	public Listener getListener() {
		return listener;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Receives messages that pass the verbosity test in logMessage; it can be replaced at any
	 * time.
	 */
	public void setLogSink(LogSink sink) {
		logSink = sink;
	}

	private EventSink eventSink = null;

	/**
	 * Must be set before open(), because only setupLogging, run during initialize, routes logs to
	 * it.
	 */
	public void setEventSink(EventSink sink) {
		eventSink = sink;
	}

	/**
	 * Writes to the opened log through logHandle whenever one exists, passing the level along.
	 * logSink gets the bare message only when level is -1 or not above getVerbosity(). Example:
	 * with Verbosity 2, levels -1, 0, 1 and 2 reach the sink, and 3 and 4 do not. Every exception
	 * is swallowed, so logging cannot fail the caller.
	 */
	public void logMessage(String message, int level) {
		try {
			if (logHandle != null) {
				Logger2.forHandle(logHandle).log(level, "[Connection: {0}]\t{1}", new String[] {connectionName, message});
			}
			if (logSink == null) {
				return;
			}
			if (level == -1 || level <= getVerbosity()) {
				logSink.write(message);
			}
		} catch(Exception e) {
			//Do nothing
		}
	}

	@Override
	public void log(String message, int level) {
		logMessage(message, level);
	}

	public boolean isInTransaction() throws DriverException {
		ServiceConnection engine = getEngine();
		try {
			return engine.isConnected();
		} catch (Exception e) {
			throw new DriverException("ConnectionException", DatabaseException.messageOf(e));
		}
	}

	/**
	 * Each transaction call delegates to the lazily created engine and wraps any failure in a
	 * ConnectionException DriverException.
	 */
	public void setAutoCommit(boolean value) throws DriverException {
		ServiceConnection engine = getEngine();
		try {
			engine.setAutoCommit(value);
		} catch (Exception e) {
			throw new DriverException("ConnectionException", DatabaseException.messageOf(e));
		}
	}

	public void commit() throws DriverException {
		ServiceConnection engine = getEngine();
		try {
			engine.commit();
		} catch (Exception e) {
			throw new DriverException("ConnectionException", DatabaseException.messageOf(e));
		}
	}

	public void rollback() throws DriverException {
		ServiceConnection engine = getEngine();
		try {
			engine.rollback();
		} catch (Exception e) {
			throw new DriverException("ConnectionException", DatabaseException.messageOf(e));
		}
	}

	public void beginTransaction() throws DriverException {
		ServiceConnection engine = getEngine();
		try {
			engine.begin();
		} catch (Exception e) {
			throw new DriverException("ConnectionException", DatabaseException.messageOf(e));
		}
	}

	public void setTimeout(int value) throws DriverException {
		ServiceConnection engine = getEngine();
		try {
			engine.setTimeout(value);
		} catch (Exception e) {
			throw new DriverException("ConnectionException", DatabaseException.messageOf(e));
		}
	}

	/**
	 * True when QueryPassthrough is set, or when the ParseSql setting is turned off; that setting
	 * defaults to true.
	 */
	public boolean usesPassthrough() {
		boolean passthrough = this.getBooleanProperty("QueryPassthrough", false);
		if (!passthrough) {
			passthrough = !Config.settings.getBoolean(SettingKeys.ParseSql, true);
		}
		return passthrough;
	}

	public SqlParser getParser() {
		return parser;
	}

	private boolean batchMode = false;

	private ServiceConnection engine;

	/**
	 * Created on first use and kept until resetState clears it. SupportEnhancedSQL chooses the
	 * engine type and is read only at creation, so changing it later has no effect until the
	 * engine is reset. The connection registers itself as the engine's listener.
	 */
	public ServiceConnection getEngine() {
		if (engine == null) {
			EngineType engineType;
			if (this.getBooleanProperty("supportenhancedsql", false)) {
				engineType = EngineType.EnhancedQuery;
			} else {
				engineType = EngineType.Default;
			}
			engine = Config.createEngine(engineType);
			engine.setListener(this);
		}
		return engine;
	}

	/**
	 * Applies the same CachingEngine wrapping the metadata queries do inline, making a new wrapper
	 * on each call.
	 */
	public ServiceConnection wrapWithCache(ServiceConnection engine) {
		if (this.getBooleanProperty("cachemetadata", false)) {
			engine = new CachingEngine(this, engine);
		}
		return engine;
	}

	public String getConnectionName() {
		return connectionName;
	}

	private FunctionRegistry functions = new FunctionRegistry();

	public FunctionSource getFunctions() {
		return functions;
	}

	private ConnectionOptions options;

	/**
	 * Cloned from the prototype on first use and kept until resetState. Locale, invalid-date and
	 * GMT settings are read only then, so later property changes are not picked up.
	 */
	public ConnectionOptions getOptions() {
		if (options == null) {
			options = ConnectionOptions.PROTOTYPE.clone();
			options.setLocale(this.parser.getLocale());
			options.setReplaceInvalidDates(this.getBooleanProperty("replaceinvaliddateswithnull", false));
			options.setConvertDatetimeToGmt(isConvertDatetimeToGmt());
		}
		return options;
	}

	public void registerFunction(Function function) {
		functions.register(function);
	}

	public Function getFunction(String name) throws Exception {
		return functions.find(name);
	}

	/**
	 * The evaluator object from settings is reused, and setConnection points it at this connection
	 * on every call. Without a configured one, a new DefaultQueryEvaluation is made each time.
	 */
	public QueryEvaluation getQueryEvaluation() {
		QueryEvaluation evaluation = (QueryEvaluation)Config.settings.getObject(SettingKeys.QueryEvaluation);
		if (evaluation == null) {
			evaluation = new DefaultQueryEvaluation();
		}
		evaluation.setConnection(this);
		return evaluation;
	}

	CacheManager getMetadataCache() {
		return metadataCache;
	}

	/**
	 * A custom style is built only when both quote settings exist, with the identifier placed at
	 * %s between them. For example, "[" and "]" give "[%s]".
	 */
	IdentifierQuote getIdentifierQuoting() {
		IdentifierQuote quoteStyle = IdentifierQuote.DEFAULT;
		String openQuote = Config.settings.getString(SettingKeys.IdentifierOpenQuote, (String)null);
		String closeQuote = Config.settings.getString(SettingKeys.IdentifierCloseQuote, (String)null);
		if (openQuote != null && closeQuote != null) {
			quoteStyle = new IdentifierQuote(openQuote + "%s" + closeQuote, "@", true, false, true, false, false);
		}
		return quoteStyle;
	}

	/**
	 * Returns 15 whenever BooleanParser.toInt throws on the Timeout value.
	 */
	int getTimeoutSeconds() {
		int interval = 15;
		try {
			interval = BooleanParser.toInt(this.getProperty("Timeout"));
		} catch(Exception e) { //Do nothing
		}
		return interval;
	}

	/**
	 * Empty, absolute and URL paths come back unchanged. Otherwise the path is tried relative to
	 * the working folder and returned if it exists (with checkExists) or is a file. Failing that,
	 * it is joined to the code-source folder, and that result is returned without any existence
	 * check. Any failure yields null.
	 */
	String resolvePath(String file, boolean checkExists) {
		try {
			if (StringUtil.isEmpty(file)) {
				return file;
			} else if (StringUtil.isAbsolutePath(file)) {
				return file;
			} else if (StringUtil.isUrl(file)) {
				return file;
			}
			String external = resolveExternal(file);
			if (external != null) {
				return external;
			}
			String workingDir;
			workingDir = new File(".").getCanonicalPath();
			String resolved = StringUtil.joinPath(workingDir, file);
			if (checkExists && StringUtil.exists(resolved)) {
				return resolved;
			} else if (StringUtil.isFile(resolved)) {
				return resolved;
			}
			String baseDir = "";
			try {
				String codePath = URLDecoder.decode(getClass().getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
				// Removes a leading slash or backslash before a drive letter from the decoded code-source path.
				if (codePath.matches("[\\\\/][A-Za-z]:.*")) {
					codePath = codePath.substring(1);
				}
				// Keeps the folder part of the decoded path. Example: "/C:/lib/driver.jar" becomes
				// "C:/lib/driver.jar" and then "C:/lib". A path with no '/' throws here, which
				// leaves baseDir as "".
				baseDir = codePath.substring(0, codePath.lastIndexOf('/'));
			} catch(Exception e) { //Do nothing
			}
			resolved = StringUtil.joinPath(baseDir, file);
			return resolved;
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * An absolute Location is returned as given. Anything else goes through resolveTilde, and null
	 * becomes "".
	 */
	String getLocation2() {
		String location = getProperty("Location");
		if (StringUtil.isAbsolutePath(location)) {
			return location;
		} else {
			location = resolveTilde(location);
			return (location == null ? "" : location);
		}
	}

	/**
	 * A null schema, or "Office365" in any case, maps to the location itself. Any other schema is
	 * a subfolder of the location.
	 */
	String getDatabasePath() {
		String schema = this.getSchema();
		if (schema == null || schema.equalsIgnoreCase("Office365")) {
			return this.getLocation2();
		}
		return StringUtil.joinPath(this.getLocation2(), schema);
	}

	/**
	 * Returns "" unless AllowMultipleSchemas is on. Then it returns "schema", or "profile" when
	 * schema is null or empty. A "" result makes getSchema fall back to its property lookup.
	 */
	String getActiveSchema() {
		if (!Config.settings.isEnabled(SettingKeys.AllowMultipleSchemas)) {
			return "";
		}
		String schemaProperty = getProperty("schema");
		if (schemaProperty == null || schemaProperty.length() <= 0) {
			schemaProperty = getProperty("profile");
		}
		return schemaProperty;
	}

	/**
	 * Expands a leading '~' through resolveTilde and turns a missing Logfile into "".
	 */
	String getLogFile() {
		String logFile = resolveTilde(this.getProperty("Logfile"));
		if (logFile == null) {
			return "";
		}
		return logFile;
	}

	/**
	 * Defaults to 1 when Verbosity is missing or empty, or when StringUtil.toInt rejects it with a
	 * DriverException.
	 */
	int getVerbosity() {
		int verbosityLevel = 1;
		try {
			String verbosity = this.getProperty("Verbosity");
			if (verbosity != null && !verbosity.equals("")) {
				verbosityLevel = StringUtil.toInt(this.getProperty("Verbosity"), 1);
			}
		} catch (DriverException e) {
			verbosityLevel = 1;
		}
		return verbosityLevel;
	}

	boolean isUpperCaseIdentifiers() {
		return this.getBooleanProperty("UpperCaseIdentifiers", false);
	}

	boolean isConvertDatetimeToGmt() {
		return this.getBooleanProperty("convertdatetimetogmt", false);
	}

	public boolean usesGmtDates() {
		return isConvertDatetimeToGmt();
	}

	/**
	 * An unset or empty defaultcolumnsize means 2000.
	 */
	int getDefaultColumnSize() throws DriverException {
		String size = this.getProperty("defaultcolumnsize");
		if (size == null || size.length() <= 0) {
			size = "2000";
		}
		return DefaultPropertiesApplier.toInteger(size);
	}

	/**
	 * The three settings strings are applied in this order, so a key in a later one overwrites the
	 * same key from an earlier one.
	 */
	void loadSettingsProperties() throws Exception {
		if (properties.containsKey("other")) {
			loadSettings(properties.get("other"));
		}
		if (properties.containsKey("applicationsettings")) {
			loadSettings(properties.get("applicationsettings"));
		}
		if (properties.containsKey("profilesettings")) {
			loadSettings(properties.get("profilesettings"));
		}
	}

	/**
	 * Parses connection-string text and stores each pair through applyProperty, which also
	 * disables the metadata cache.
	 */
	void loadSettings(String source) throws Exception {
		Hashtable<String, String> ht = DefaultPropertiesApplier.parseConnectionString(source);
		Enumeration keys = ht.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			applyProperty(key, ht.get(key));
		}
	}

	String getSessionId() {
		return this.sessionId;
	}

	public String getConnectionString(boolean excludeTokens) {
		return buildConnectionString(excludeTokens, false);
	}

	/**
	 * Lists the properties sorted by key as key="value" pairs joined by ';'. Empty values and
	 * connectionobject are always skipped. With excludeTokens, keys starting with "_" and keys
	 * isCacheKey rejects are skipped too. Example: user holding a"b gives user="a""b".
	 */
	public String buildConnectionString(boolean excludeTokens, boolean encode) {
		StringBuilder sb = new StringBuilder();
		Vector<String> keys = new Vector<String>();
		Enumeration keysEnum = properties.keys();
		while(keysEnum.hasMoreElements()) {
			keys.add((String)keysEnum.nextElement());
		}
		Collections.sort(keys);
		for (int i=0; i<keys.size(); i++) {
			String key = keys.elementAt(i);
			String value = properties.get(key);
			if (value.equals("") || key.equals(CONNECTION_OBJECT_KEY) || (excludeTokens && key.startsWith("_")) || (excludeTokens && !isCacheKey(key))) {
				continue;
			}
			if (encode) {
				if (key.toLowerCase().equals("cacheconnection")) {
					value = StringUtil.formatValue(value, false);
				} else {
					value = StringUtil.escapeValue(key, value);
				}
			}
			// Quoting happens after any encoding, so double quotes the encoders produce are
			// doubled as well.
			value = "\"" + value.replaceAll("\"", "\"\"") + "\"";
			if (sb.length() > 0) {
				sb.append(";");
			}
			sb.append(StringUtil.format("{0}={1}", new String[] {key, value}));
		}
		return sb.toString();
	}

	String getDataDirectory() throws Exception {
		return metadataCache.getDataDirectory();
	}

	/**
	 * A named table is looked up in the metadata cache first. Only a miss queries the engine for
	 * the whole list, which the filter below then narrows to that name.
	 */
	TableList queryTables(String catalog, String schema, String table, TableType tableType, boolean filterSystem, boolean sort) throws DriverException {
		TableInfo[] cTables = null;
		if (!StringUtil.isEmpty(table)) {
			TableInfo cTable = metadataCache.getTable(table, tableType);
			if (cTable != null) {
				cTables = new TableInfo[] {cTable};
			}
		}
		if (cTables == null) {
			try {
				if (tableType == TableType.ST_VIEW) {
					cTables = queryViewSchema(catalog, schema, table);
				} else {
					cTables = queryTableSchema(catalog, schema, table);
				}
			} catch (Exception e) {
				throw new DriverException("ConnectionException", DatabaseException.messageOf(e));
			}
		}
		// System tables are removed only when filterSystem is set, and a given table name keeps
		// only case-insensitive matches. With neither filterSystem nor a name, the list is returned
		// unfiltered.
		if (filterSystem || table != null) {
			List<TableInfo> tList = new ArrayList<TableInfo>();
			for (TableInfo cSysTable : cTables) {
				if (filterSystem) {
					if (cSysTable.isSystem()) {
						continue;
					}
				}
				if (table != null) {
					if (!(table.equalsIgnoreCase(cSysTable.getName()))) {
						continue;
					}
				}
				tList.add(cSysTable);
			}
			cTables = tList.toArray(new TableInfo[tList.size()]);
		}
		TableList tList = new TableList(cTables);
		// Sorted unless the SortTables setting is turned off.
		if (Config.settings.getBoolean(SettingKeys.SortTables, true)) {
			tList.sort();
		}

		return tList;
	}

	/**
	 * Hidden columns are dropped unless includePseudo is true. Any failure, including a missing
	 * table, becomes a ConnectionException DriverException.
	 */
	ColumnList2 queryColumns(String catalog, String schema, String tableName, boolean includePseudo, boolean direct) throws DriverException {
		ColumnDescriptor[] base = null;
		try {
			base = this.getColumns(catalog, schema, tableName);
			if (!includePseudo) {
				List<ColumnDescriptor> visibleColumns = new ArrayList<ColumnDescriptor>();
				for (ColumnDescriptor c : base) {
					if (c.isHidden()) {
						continue;
					}
					visibleColumns.add(c);
				}
				base = visibleColumns.toArray(new ColumnDescriptor[visibleColumns.size()]);
			}
		} catch (Exception e) {
			throw new DriverException("ConnectionException", DatabaseException.messageOf(e));
		}
		return new ColumnList2(base);
	}

	/**
	 * Fetches all procedures and, when a name is given, keeps only case-insensitive name matches.
	 * The result is sorted unless SortProcedures is turned off.
	 */
	NamedItemList queryProcedures(String catalog, String schema, String procedure, boolean sort) throws DriverException {
		StringBuffer sbLogMessage = new StringBuffer();
		if (sort) {
			logMessage(sbLogMessage.toString(), 3);
		}
		ProcedureInfo[] cProcedures = null;
		try {
			cProcedures = queryProcedureSchema(catalog, schema, procedure);
		} catch (Exception e) {
			throw new DriverException("ConnectionException", DatabaseException.messageOf(e));
		}
		if (cProcedures != null) {
			if (procedure != null) {
				List<ProcedureInfo> procList = new ArrayList<ProcedureInfo>();
				for (ProcedureInfo cProc : cProcedures) {
					if (procedure == null || procedure.equalsIgnoreCase(cProc.getName())) {
						procList.add(cProc);
					}
				}
				cProcedures = procList.toArray(new ProcedureInfo[procList.size()]);
			}
		}
		NamedItemList procList = new NamedItemList(cProcedures);
		if (Config.settings.getBoolean(SettingKeys.SortProcedures, true)) {
			procList.sort();
		}
		return procList;
	}

	ParamList queryProcedureParams(String catalog, String schema, String procedure, boolean sort) throws Exception {
		StringBuffer sbLogMessage = new StringBuffer();
		sbLogMessage.append(Messages2.format("Executed procedure parameters schema query: [{0}]. ", procedure));
		ParamInfo[] cParams = null;
		try {
			cParams = this.getProcedureColumns(catalog, schema, procedure);
		} catch (Exception e) {
			throw new DriverException("ConnectionException", DatabaseException.messageOf(e));
		}
		ParamList paramList = new ParamList(cParams);
		return paramList;
	}

	/**
	 * Maps a pattern with % only at its ends to a TableList.filter mode. Null or "%" is mode 0 (no
	 * filter), "%x%" is 4, "x%" is 2, "%x" is 3, and a plain name is 1. Only mode 1 passes the
	 * name to queryTables, so only an exact name can hit the per-table cache. Example: "Us%"
	 * becomes mode 2 with "Us" escaped.
	 */
	private TableList queryTablesWithPattern(String catalog, String schema, String nameLike, TableType tableType, boolean filterSystem, boolean sort) throws DriverException {
		String baseName = null;
		int mode;
		if (nameLike == null) {
			mode = 0;
		} else if (nameLike.equals("%")) {
			mode = 0;
		} else if (nameLike.startsWith("%") && nameLike.endsWith("%")) {
			mode = 4;
			nameLike = nameLike.substring(1, nameLike.length() - 1);
		} else if (nameLike.endsWith("%")) {
			mode = 2;
			nameLike = nameLike.substring(0, nameLike.length() - 1);
		} else if (nameLike.startsWith("%")) {
			mode = 3;
			nameLike = nameLike.substring(1);
		} else {
			mode = 1;
			baseName = nameLike;
		}
		if (nameLike != null) {
			nameLike = StringUtil.escapeLike(nameLike);
		}
		TableList tableList = queryTables(catalog, schema, baseName, tableType, filterSystem, sort);
		if (mode != 0) {
			tableList.filter(mode, nameLike);
		}
		return tableList;
	}

	/**
	 * Fills a missing catalog and schema with the first entry getCatalogs and getSchemas report.
	 * With multiple catalogs or schemas supported, those calls query the engine, which runConnect
	 * has already connected.
	 */
	private void applyDefaults() {
		if (getProperty("catalog") == null) {
			String[] catalogs = getCatalogs();
			if (catalogs != null && catalogs.length > 0) {
				applyProperty("catalog", catalogs[0]);
			}
		}
		if (getProperty("schema") == null) {
			SchemaInfo[] schemas = getSchemas(getCatalog());
			if (schemas != null && schemas.length > 0) {
				applyProperty("schema", schemas[0].getName());
			}
		}
	}

	private void setupLogging() {
		try {
			String pLogFile = resolveLogFile();
			int verbosity = getVerbosity();
			if (StringUtil.isEmpty(pLogFile)) {
				if (eventSink != null) {
					pLogFile = "sinkevent://" + getSessionId();
				}
			}
			if (pLogFile != null && pLogFile.length() > 0) {
				Logger2 log;
				if (eventSink != null) {
					this.applyProperty("logfile", pLogFile);
					int verb = StringUtil.toInt(getProperty("Verbosity"), 3);
					if (verb < 3) {
						verb = 3;
					}
					this.applyProperty("verbosity", StringUtil.toStr(verb));
				}
				log = Logger2.open(pLogFile, verbosity, getMaxLogFileSize());
				if (eventSink != null) {
					log.setEventSink(eventSink);
				}
				logHandle = log.getHandle();
			}
		} catch(Exception e) { //Do nothing
		}
	}

	/**
	 * A non-empty log file name is joined to getBaseLocation().
	 */
	private String resolveLogFile() throws Exception {
		String logFile = getLogFile();
		boolean hasLogFile = logFile != null && logFile.length() > 0;
		if (hasLogFile) {
			logFile = StringUtil.joinPath(getBaseLocation(), logFile);
		}
		return logFile;
	}

	private String getBaseLocation() throws Exception {
		String location = getLocation2();
		if (location != null) {
			return location;
		}
		return new File(".").getCanonicalPath();
	}

	private String getMaxLogFileSize() {
		return getProperty("maxlogfilesize");
	}

	/**
	 * Reads the runtimesettings file and trims surrounding whitespace. Each line becomes a
	 * ';'-separated connection-string pair, and the pairs are applied. Example: "A=1\r\nB=2\n"
	 * becomes "A=1;B=2". A named but missing file fails the open.
	 */
	private void loadRuntimeSettings() throws Exception {
		String file = properties.get("runtimesettings");
		if (file != null && file.length() > 0) {
			if (new File(file).exists()) {
				String bootstrap = StringUtil.readFile(file);
				int start = 0;
				while (start < bootstrap.length()) {
					if (!(Character.isWhitespace(bootstrap.charAt(start)))) {
						break;
					}
					start++;
				}
				int end = bootstrap.length() - 1;
				while (end > start) {
					if (!(Character.isWhitespace(bootstrap.charAt(end)))) {
						break;
					}
					end--;
				}
				bootstrap = bootstrap.substring(start, end + 1);
				bootstrap = bootstrap.replaceAll("\r\n", "\n").replaceAll("\n", ";");
				Hashtable<String, String> opts = DefaultPropertiesApplier.parseConnectionString(bootstrap);
				Enumeration keys = opts.keys();
				while(keys.hasMoreElements()) {
					String key = (String)keys.nextElement();
					applyProperty(key, opts.get(key));
				}
			} else {
				throw ErrorFactory.create("ConnectionException", "Loading runtime settings failed. The file specified does not exist. File: {0}.", new Object[] {file});
			}
		}
	}

	/**
	 * When the schema cache is enabled, each sys_connect column name not already set is stored,
	 * lower-cased and without whitespace, with its info:default value or "". It writes properties
	 * directly, so unlike applyProperty it leaves the metadata cache's enabled state alone.
	 */
	private void loadConnectInfo() throws Exception {
		if (!schemaCache.isEnabled()) {
			return;
		}
		List<ColumnDescriptor> rowList = getConnectRows();
		for (int i=0; i<rowList.size(); i++) {
			ColumnDescriptor cRow = rowList.get(i);
			String key = cRow.getColumnName();
			if (key != null) {
				key = StringUtil.replaceAll(key.toLowerCase(), "\\s+", "");
				if (!properties.containsKey(key)) {
					String defValue = cRow.getInfo("info:default");
					properties.put(key, (defValue == null ? "" : defValue));
				}
			}
		}
	}

	/**
	 * A DriverException from the sys_connect column query yields an empty list instead of failing.
	 */
	List<ColumnDescriptor> getConnectRows() throws Exception {
		List<ColumnDescriptor> cRows = new ArrayList<ColumnDescriptor>();

		ColumnList2 cList = null;
		try {
			cList = queryColumns(null, null, "sys_connect", false, true);
		} catch(DriverException e) {
			cList = null;
		}

		if (cList != null) {
			for (int i=0; i<cList.size(); i++) {
				ColumnDescriptor cRow = cList.get(i);
				cRows.add(cRow);
			}
		}

		return cRows;
	}

	/**
	 * A failure is logged at level 0 and rethrown as a DriverException with an empty code. Success
	 * is logged at level 4 with the elapsed time.
	 */
	private void runConnect() throws DriverException {
		StringBuffer sbLogMessage = new StringBuffer();
		sbLogMessage.append("Executed connect: ");
		long start = System.currentTimeMillis();
		try {
			ServiceConnection engine = getEngine();
			engine.connect();
		} catch (Exception e) {
			sbLogMessage.append(" Error: " + StringUtil.exceptionText(e));
			logMessage(sbLogMessage.toString(), 0);
			throw new DriverException("", DatabaseException.messageOf(e));
		}
		long end = System.currentTimeMillis();
		sbLogMessage.append("Success: (" + (end - start) + " ms)");
		logMessage(sbLogMessage.toString(), 4);
	}

	/**
	 * Resets the engine. A failure is logged at level 0 and swallowed, so close still goes on to
	 * resetState.
	 */
	private void runDisconnect() throws Exception {
		StringBuffer sbLogMessage = new StringBuffer();
		sbLogMessage.append("Executed sys_disconnect: ");
		long start = System.currentTimeMillis();
		try {
			ServiceConnection engine = getEngine();
			engine.reset();
		} catch (Exception e) {
			sbLogMessage.append(" Error: " + StringUtil.exceptionText(e));
			logMessage(sbLogMessage.toString(), 0);
			return;
		}
		long end = System.currentTimeMillis();
		sbLogMessage.append("Success: (" + (end - start) + " ms)");
		logMessage(sbLogMessage.toString(), 4);
	}

	private String toUpperIfNeeded(String value) {
		if (this.isUpperCaseIdentifiers() && !StringUtil.isEmpty(value)) {
			value = value.toUpperCase();
		}
		return value;
	}

	/**
	 * Sets whether custom functions are allowed, then registers every standard function. It runs
	 * once per successful initialize.
	 */
	private void configureFunctions() throws DriverException {
		functions.setCustomFunctionsAllowed(getBooleanProperty("allowcustomfunctions", false));
		for (Function f : FunctionBase.standard())
			registerFunction(f);
	}

	/**
	 * Keeps its default until applyValueModes reads emptyvaluemode during initialize.
	 */
	ValueMode emptyValueMode = ValueMode.DEFAULT_EMPTY;

	ValueMode nullValueMode = ValueMode.DEFAULT_NULL;

	/**
	 * A value the ValueMode parsers reject throws and fails the open.
	 */
	private void applyValueModes() throws Exception {
		if (properties.containsKey("emptyvaluemode")) {
			emptyValueMode = ValueMode.parseEmptyMode(properties.get("emptyvaluemode"));
		}
		if (properties.containsKey("nullvaluemode")) {
			nullValueMode = ValueMode.parseNullMode(properties.get("nullvaluemode"));
		}
	}

	private SchemaCache schemaCache;

	/**
	 * Created on first use and cleared by resetState.
	 */
	protected SchemaCache getSchemaCache() {
		if (schemaCache == null) {
			schemaCache = Config.settings.createSchemaCache();
		}
		return schemaCache;
	}

	static String nextInstanceId() {
		String instanceId = "";
		synchronized(LOCK) {
			long id;
			id = nextId++;
			instanceId = "" + id;
		}
		return instanceId;
	}

	/**
	 * Only values starting with '~' are passed to resolveExternal. When that returns null, the
	 * value is kept as given.
	 */
	static String resolveTilde(String value) {
		if (value != null && value.length() > 0) {
			if (value.charAt(0) == '~') {
				String resolved = resolveExternal(value);
				if (resolved != null) {
					value = resolved;
				}
			}
			return value;
		}
		return value;
	}

	/**
	 * With CacheKeyProperties set, a key qualifies when its lower-cased form occurs anywhere in
	 * that setting's text, as a substring test. Without it, every key except schemacacheduration
	 * and other qualifies.
	 */
	private boolean isCacheKey(String key) {
		boolean cacheKey = false;
		String cacheKeys = Config.settings.getString(SettingKeys.CacheKeyProperties);
		if (!StringUtil.isEmpty(cacheKeys)) {
			if (cacheKeys.indexOf(key.toLowerCase()) != -1) {
				cacheKey = true;
			}
		} else if (!(key.toLowerCase().equals("schemacacheduration") || key.toLowerCase().equals("other"))) {
			cacheKey = true;
		}
		return cacheKey;
	}

	/**
	 * A column source is followed into its own source and refs, and a join into its inner source.
	 * A plain named source without table refs is listed once per lower-cased name. Refs passed in
	 * are visited after the source, each with no refs of its own.
	 */
	private void collectTableInfoInto(Hashtable<String, ColumnList2> ht, TableSource source, TableRefs<TableRef> refs) throws Exception {
		if (source != null) {
			if (source.getColumnSource() != null) {
				ColumnSource csource = source.getColumnSource();
				collectTableInfoInto(ht, csource.getSource(), csource.getRefs());
			} else {
				if (source.isJoined()) {
					collectTableInfoInto(ht, source.getInner(), null);
				} else if (source.getTableRefs() == null) {
					if (!StringUtil.isEmpty(source.getTableName())) {
						String tableKey = source.getTableName().toLowerCase();
						if (!ht.containsKey(tableKey)) {
							ht.put(tableKey, listColumns(source.getCatalog(), source.getSchema(), source.getTableName()));
						}
					}
				}
			}
		}
		if (refs != null && refs.size() > 0) {
			for (TableRef sub : refs) {
				collectTableInfoInto(ht, sub.getSource(), null);
			}
		}
	}

	/**
	 * Procedures come from the engine's queryIndexes under LOCK, with no metadata cache. The name
	 * argument appears only in the log message.
	 */
	private ProcedureInfo[] queryProcedureSchema(String catalog, String schema, String tableName) throws Exception {
		ProcedureInfo[] cTables = null;
		StringBuffer sbLogMessage = new StringBuffer();
		sbLogMessage.append(Messages2.format("Executed table schema query: Table: [{0}], ", tableName));
		long start = System.currentTimeMillis();
		try {
			synchronized (AbstractConnection.LOCK) {
				ServiceConnection engine = this.getEngine();
				if (this.getBooleanProperty("cachemetadata", false)) {
					engine = new CachingEngine(this, engine);
				}
				List<ProcedureInfo> tList = new ArrayList<ProcedureInfo>();
				ProcedureInfo[] tables = engine.queryIndexes(catalog, schema);
				if (this.isUpperCaseIdentifiers()) {
					for (ProcedureInfo table : tables) {
						tList.add(
								new ProcedureInfo(toUpperIfNeeded(table.getCatalog()),
										toUpperIfNeeded(table.getSchema()),
										toUpperIfNeeded(table.getName()),
										table.getType(),
										table.getRemarks(),
										table.getFlags()
								)
						);
					}
					tables = tList.toArray(new ProcedureInfo[tList.size()]);
				}
				cTables = tables;
				long end = System.currentTimeMillis();
				sbLogMessage.append(Messages2.format("Success: {0} results ({1} ms).", tables.length, end - start));
				logMessage(sbLogMessage.toString(), 1);
				return cTables;
			}
		} catch (Exception e) {
			//Log Error
			//Re-throw
			sbLogMessage.append(Messages2.format("Error: {0}", StringUtil.exceptionText(e)));
			logMessage(sbLogMessage.toString(), 1);
			throw e;
		}
	}

	/**
	 * Returns the tables unchanged when neither catalogs nor schemas are supported. Otherwise null
	 * arguments fall back to this connection's catalog and schema. A table passes when its catalog
	 * and schema are each null or match under StringUtil.matches in the given locale. Returns null
	 * rather than an empty array when none pass, and callers treat that as a cache miss.
	 */
	private TableInfo[] filterByCatalog(TableInfo[] tables, String catalogArg, String schemaArg, Locale locale) {
		boolean supportsCatalogs = Config.settings.isEnabled(SettingKeys.SupportsMultipleCatalogs);
		boolean supportsSchemas = Config.settings.isEnabled(SettingKeys.SupportsMultipleSchemas);
		if (!supportsCatalogs && !supportsSchemas) {
			return tables;
		}
		if (catalogArg == null) {
			catalogArg = this.getCatalog();
		}
		if (schemaArg == null) {
			schemaArg = this.getSchema();
		}
		List<TableInfo> tList = new ArrayList<TableInfo>();
		for (TableInfo table : tables) {
			String catalog;
			if (!supportsCatalogs || (catalog = table.getCatalog()) == null || StringUtil.matches(catalog, catalogArg, locale)) {
				if (supportsSchemas) {
					String schema = table.getSchema();
					if (schema != null) {
						if (!StringUtil.matches(schema, schemaArg, locale)) {
							continue;
						}
					}
				}
				tList.add(table);
			}
		}
		if (tList.size() == 0) {
			return null;
		}
		return tList.toArray(new TableInfo[tList.size()]);
	}

	/**
	 * Under LOCK, cached tables that still remain after filtering by catalog and schema are used.
	 * Otherwise the engine's list is fetched, optionally upper-cased, and each entry is cached by
	 * name as ST_TABLE. The name argument only labels the log messages, and the whole list is
	 * returned.
	 */
	private TableInfo[] queryTableSchema(String catalog, String schema, String tableName) throws Exception {
		TableInfo[] cTables = null;
		StringBuffer sbLogMessage = new StringBuffer();
		sbLogMessage.append(Messages2.format("Executed table schema query: Table: [{0}], ", tableName));
		long start = System.currentTimeMillis();
		try {
			synchronized (AbstractConnection.LOCK) {
				logMessage(Messages2.format("Executing table schema query: [{0}]. ", tableName), 2);
				ServiceConnection engine = this.getEngine();
				if (this.getBooleanProperty("cachemetadata", false)) {
					engine = new CachingEngine(this, engine);
				}
				List<TableInfo> tList = new ArrayList<TableInfo>();
				metadataCache.clearCache();
				TableInfo[] tables = metadataCache.getTables(TableType.ST_TABLE);
				if (tables != null) {
					tables = filterByCatalog(tables, catalog, schema, parser.getLocale());
				}
				if (tables == null) {
					tables = engine.queryRows(catalog, schema);
					if (this.isUpperCaseIdentifiers()) {
						for (TableInfo table : tables) {
							tList.add(
									new TableInfo(toUpperIfNeeded(table.getCatalog()),
											toUpperIfNeeded(table.getSchema()),
											toUpperIfNeeded(table.getName()),
											table.getType(),
											table.getRemarks(),
											table.getSourceTable(),
											table.isSystem(),
											table.getOrdinal()
									)
							);
						}
						tables = tList.toArray(new TableInfo[tables.length]);
					}
					for (TableInfo table : tables) {
						metadataCache.putTable(table.getName(), table, TableType.ST_TABLE);
					}
				}
				cTables = tables;
				long end = System.currentTimeMillis();
				sbLogMessage.append(Messages2.format("Success: {0} results ({1} ms).", tables.length, end - start));
				logMessage(sbLogMessage.toString(), 1);
				return cTables;
			}
		} catch (Exception e) {
			//Log Error
			//Re-throw
			sbLogMessage.append(Messages2.format("Error: {0}", StringUtil.exceptionText(e)));
			logMessage(sbLogMessage.toString(), 1);
			throw e;
		}
	}

	/**
	 * Follows the same flow as queryTableSchema for views, using the engine's queryPage and the
	 * ST_VIEW cache, and it logs no start message.
	 */
	private TableInfo[] queryViewSchema(String catalog, String schema, String tableName) throws Exception {

		TableInfo[] cTables = null;

		StringBuffer sbLogMessage = new StringBuffer();
		sbLogMessage.append(Messages2.format("Executed table schema query: Table: [{0}], ", tableName));
		long start = System.currentTimeMillis();

		try {

			synchronized (LOCK) {
				ServiceConnection conn = getEngine();
				if (getBooleanProperty("cachemetadata", false)) {
					conn = new CachingEngine(this, conn);
				}
				List<TableInfo> tList = new ArrayList<TableInfo>();
				metadataCache.clearCache();
				TableInfo[] tables = metadataCache.getTables(TableType.ST_VIEW);
				if (tables != null) {
					tables = filterByCatalog(tables, catalog, schema, parser.getLocale());
				}
				if (tables == null) {
					tables = conn.queryPage(catalog, schema);
					if (isUpperCaseIdentifiers()) {
						for (TableInfo table : tables) {
							tList.add(
									new TableInfo(toUpperIfNeeded(table.getCatalog()),
											toUpperIfNeeded(table.getSchema()),
											toUpperIfNeeded(table.getName()),
											table.getType(),
											table.getRemarks(),
											table.getSourceTable(),
											table.isSystem(),
											table.getOrdinal()
									)
							);
						}
						tables = tList.toArray(new TableInfo[tList.size()]);
					}
					for (TableInfo cTable : tables) {
						metadataCache.putTable(cTable.getName(), cTable, TableType.ST_VIEW);
					}
				}
				cTables = tables;
				long end = System.currentTimeMillis();
				sbLogMessage.append(Messages2.format("Success: {0} results ({1} ms).", tables.length, end - start));
				logMessage(sbLogMessage.toString(), 1);
				return cTables;
			}

		} catch (Exception e) {

			//Log Error
			//Re-throw
			sbLogMessage.append(Messages2.format("Error: {0}", StringUtil.exceptionText(e)));
			logMessage(sbLogMessage.toString(), 1);
			throw e;

		}

	}

	/**
	 * Closes any cursor, shuts down the metadata cache, and drops properties, engine, options and
	 * schema cache, so later getEngine, getOptions and getSchemaCache calls build new ones. The
	 * finally block releases the session from ConnectionPool even when a step throws.
	 */
	void resetState() throws Exception {
		try {
			Cursor cursor = getCursor();
			if (cursor != null) {
				cursor.close();
			}
			metadataCache.shutdown();
			properties = new Hashtable<String, String>();
			connected = false;
			engine = null;
			options = null;
			schemaCache = null;
		} finally {
			ConnectionPool.instance().release(sessionId);
		}
	}

	void setCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	/**
	 * An empty Location passes. Otherwise its canonical path must exist, or the open fails.
	 */
	void checkLocation() throws DriverException {
		String location = getLocation2();
		if (!StringUtil.isEmpty(location)) {
			if (!StringUtil.exists(StringUtil.canonicalPath(location))) {
				throw ErrorFactory.create("ConnectionException", "The file or the folder provided in the connection string does not exist. Location: {0}", new Object[] {location});
			}
		}
	}

	/**
	 * loadSettingsProperties runs first so culture and Location can come from the settings
	 * strings. loadConnectInfo follows loadRuntimeSettings and only fills keys still missing.
	 * setupLogging precedes runConnect so runConnect's lines reach the opened log. connected
	 * becomes true last, so a failure anywhere leaves the object unconnected and still accepting
	 * setProperty.
	 */
	private void initialize() throws Exception {

		loadSettingsProperties();

		parser.setLocale(parseLocale(getProperty("culture")));

		checkLocation();

		schemaCache = getSchemaCache();

		loadRuntimeSettings();

		loadConnectInfo();

		metadataCache.prepare();

		applyValueModes();
		setupLogging();
		runConnect();
		applyDefaults();
		// metadataCache is enabled here, after applyDefaults, because every applyProperty call
		// disables it.
		metadataCache.setEnabled(true);

		metadataCache.loadSettings();

		// A non-integer MaxConnections fails the open. A valid one is passed to ConnectionPool's
		// static setter.
		String maxSessions = properties.get("maxconnections");
		if (maxSessions != null && maxSessions.length() > 0) {
			try {
				ConnectionPool.setMaxConnections(Integer.valueOf(Integer.parseInt(maxSessions)).intValue());
			} catch(Exception e) {
				throw ErrorFactory.create("ConnectionException", "The MaxConnections property requires an integer value.", new Object[0]);
			}
		}
		configureFunctions();

		// Registered under sessionId before connected is set; resetState releases the same id.
		ConnectionPool.instance().register(sessionId, this);

		this.connected = true;

	}

	/**
	 * Stores the value under the key normalized by StringUtil.toKey with all whitespace removed. A
	 * key matching the configured CatalogProperty or SchemaProperty is also stored as catalog or
	 * schema. The exact spellings uid and pwd are mirrored to user and password. A null value
	 * stores nothing, but every call still disables the metadata cache.
	 */
	void applyProperty(String key, String value) {
		String nativeKey = StringUtil.replaceAll(StringUtil.toKey(key), "\\s+", "");
		if (properties == null) {
			properties = new Hashtable<String, String>();
		}
		if (value != null) {
			String catalogProperty = Config.settings.getString(SettingKeys.CatalogProperty);
			String schemaProperty = Config.settings.getString(SettingKeys.SchemaProperty);
			if (!StringUtil.isEmpty(catalogProperty) && StringUtil.sameName(nativeKey, catalogProperty)) {
				properties.put("catalog", value);
			} else if (!StringUtil.isEmpty(schemaProperty) && StringUtil.sameName(nativeKey, schemaProperty)) {
				properties.put("schema", value);
			}
			properties.put(nativeKey, value);
			if (key.equals("uid")) {
				properties.put("user", value);
			}
			if (key.equals("pwd")) {
				properties.put("password", value);
			}
		}
		metadataCache.setEnabled(false);
	}

	/**
	 * An empty culture gives Locale.US. Otherwise hyphens become underscores, and the name must
	 * equal, ignoring case, the toString of an installed locale. For example, "en-gb" matches
	 * en_GB. No match throws.
	 */
	private static Locale parseLocale(String culture) throws Exception {
		Locale result = Locale.US;
		if (!StringUtil.isEmpty(culture)) {
				culture = culture.replace("-", "_");
				Locale[] cultures = Locale.getAvailableLocales();
				for (int i=0; i<cultures.length; i++) {
					Locale available = cultures[i];
					if (culture.equalsIgnoreCase(available.toString())) {
						return available;
					}
				}
				throw ErrorFactory.create("GetRealException", "The culture setting [{0}] is not supported.", new Object[] {culture});
		}
		return result;
	}

	private static String resolveExternal(String value) {
		String resolved = null;
		return resolved;
	}

}
