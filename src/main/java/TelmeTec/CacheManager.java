package TelmeTec;

import java.io.File;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

class CacheManager
{
	
	/** Holds the currently open cache database transactions. */
	private static final Hashtable<String, CacheServer> transactions = new Hashtable<String, CacheServer>();
	
	/** Used for synchronizing static fields. */
	private static Object lock = AbstractConnection.LOCK;
	
	/** Holds locks that can be aquired by key. */
	public static Hashtable<String, Object> namedLocks = new Hashtable<String, Object>();
	
	/** Holds different caches for table and column information. Each entry is for one connection string. */
	public static Hashtable<String, TableCache> tableCaches = new Hashtable<String, TableCache>();
	
	/** The cache for the current connection string. */
	public TableCache cache = new TableCache();
	
	/** The metadata cache of this connection. */
	public MetaCache metaCache = null;

	/** The cache database where table and row data can be stored. */
	public CacheServer cacheDb = null;
	
	/** A temporary database that can be used by the provider. */
	public CacheServer tempDb = null;
	
	/** A cache for query information. */
	public QueryCache queryCache = null;
	
	/** The SQLite database that the cached schema is synchronized to. */
	public CacheServer sqliteDb = null;
	
	/** An additional cache database that is closed on shutdown. */
	public CacheServer backupDb = null;
	
	/** Default expiry used for cached table information. */
	private static final int defaultTimeout = 7200;
	
	/** The connection property that sets the command timeout.*/
	private static final String commandTimeoutKey = "cachecommandtimeout";
	
	/** The connection property that sets the transaction size.*/
	private static final String transactionSizeKey = "cachetransactionsize";
	
	/** The connection property that sets whether primary keys should be enforced.*/
	private static final String enforcePrimaryKeyKey = "enforceprimarykeys";
	
	/** The connection property that indicates identifiers should be uppercase */
	public static final String upperCaseKey = "storesuppercaseidentifiers";
	
	/** The connection property that indicates identifiers should be lowercase */
	public static final String lowerCaseKey = "storeslowercaseidentifiers";
	
	/** The Java embedded driver. */
	private static final String derbyDriver = "org.apache.derby.jdbc.EmbeddedDriver";
	
	/** The name of the default metadata cache database. */
	public String baseName = "cache";
	
	/** The connection that owns this cache. */
	private AbstractConnection settings;
	
	/** The maximum size of the query cache, if caching is enabled. */
	private int queryCacheSize = -1;
	
	/** The key under which the schema caches of this connection are stored. */
	private String cacheKey = "";
	
	/** How long schema information is cached. */
	private int schemaCacheDuration = 3600;
	
	/** Whether schema information is cached; off while connection properties change. */
	private boolean enabled = false;
	
	/** The job this connection runs for, if any. */
	public JobContext context = new JobContext();
	
	public CacheManager(AbstractConnection connection)
	{
		this.settings = connection;
	}
	
	/**
	 * Creates a list of authentication contexts, storing the context values under their
	 * associated column names. This list can be treated as a row-by-row copy of
	 * the source <tt>ResultSet</tt>, although the contents are all converted to strings.
	 * This method also closes the <tt>ResultSet</tt>.
	 */
	public static List<AuthContext> readResultSet(ResultSet resultSet, AbstractConnection connection) throws Exception
	{
		try
		{
			List<AuthContext> result = new ArrayList<AuthContext>();
			ResultSetMetaData metaData = resultSet.getMetaData();
			String [] names = new String[metaData.getColumnCount()];
			
			for (int i = 0; i < names.length; i++)
			{
				names[i] = metaData.getColumnName(i + 1);
			}
			
			// convert the column names to their internal names
			if (Config.instance.isEnabled(ConfigKey.UseInternalName))
			{
				Hashtable<String, Hashtable<String, String>> tableColumnMaps = new Hashtable<String, Hashtable<String, String>>();
				
				for (int i = 0; i < names.length; i++)
				{
					String sourceTableName = metaData.getTableName(i + 1);
					String sourceColumnName = names[i];
					
					// Columns without a source table or name keep their JDBC names.
					if (StringUtil.isNullOrEmpty(sourceTableName) || StringUtil.isNullOrEmpty(sourceColumnName))
						continue;

					sourceTableName = sourceTableName.toLowerCase();
					
					// get and cache the internal column names for this table if needed
					if (!tableColumnMaps.containsKey(sourceTableName))
					{
						ColumnList2 list = connection.listColumns(null, null, sourceTableName);
						Hashtable<String, String> columnNames = new Hashtable<String, String>();
						
						for (int c = 0; c < list.count(); c++)
						{
							String jdbcKey = list.getName(c);
							String columnFileName = list.getAttribute(c, "internalcolumnname");
							
							if (StringUtil.isNullOrEmpty(jdbcKey) || StringUtil.isNullOrEmpty(columnFileName))
								continue;
							
							columnNames.put(jdbcKey, columnFileName);
						}
						
						tableColumnMaps.put(sourceTableName, columnNames);
					}

					// The map is stored even when empty, so each table's columns are listed at
					// most once per result set.
					if (tableColumnMaps.containsKey(sourceTableName) && tableColumnMaps.get(sourceTableName).containsKey(sourceColumnName))
					{
						names[i] = tableColumnMaps.get(sourceTableName).get(sourceColumnName);
					}
				}
			}
		
			while (resultSet.next())
			{
				ValueStore values = new ValueStore();
				AuthRecord authContext = new AuthRecord(values);
				authContext.setCaseInsensitive(true);
				
				for (int i = 0; i < names.length; i++)
				{
					String key = names[i];
					Object value = resultSet.getObject(i + 1);
					
					// Nulls are stored as empty strings, so a null and an empty value cannot be
					// told apart afterwards.
					if (value == null)
						value = "";
				
					key = StringUtil.normalizeKey(key);
					String temp = StringUtil.valueToString(value);
					
					if (value instanceof Date)
					{
						Date d = (Date)value;
						
						// Dates are only reformatted when GMT reporting is on; otherwise the
						// default string conversion is used.
						if (Config.instance.getBoolean(ConfigKey.ReportsGMTTime, false))
						{
							temp = new DateFormatter(d).format("yyyy-MM-dd HH:mm:ss", true);
						}
					}
	
					authContext.put(key, temp);
				}
				
				result.add(authContext);
			}
			
			return (ArrayList<AuthContext>)result;
		}
		finally
		{
			try
			{
				// Close errors are ignored, so they do not replace an exception that is already on
				// its way out.
				resultSet.close();
			}
			catch  (Exception e)
			{
	
			}
		}
	}
	
	/**
	 * Connects to the cache database. This method should be called after
	 * setting the connection URL and driver properties.
	 */
	public void connect() throws Exception
	{
	
		String provider = getDriver();
		String url = getConnectionUrl();

		// Derby needs no URL, since one is built for it, so only other drivers must set the cache
		// connection; with Derby and an empty URL no cache database is created.
		if (!provider.equalsIgnoreCase(derbyDriver) &&  StringUtil.isNullOrEmpty(url))
			throw ErrorFactory.create("ConnectionException", "The Cache Connection property was not set.", new Object[0]);
		else if (!StringUtil.isNullOrEmpty(url))
			cacheDb = this.createCacheDb();

	}
	
	/**
	 * Closes the cache databases.
	 */
	public void shutdown() throws Exception
	{
	
		if (backupDb != null)
			backupDb.close();
	
		if (cacheDb != null)
		{
			cacheDb.disconnect();
		}

		if (metaCache != null)
			metaCache.close();

		if (tempDb != null)
		{
			try
			{
				tempDb.close();
			}
			catch (Exception tempHE)
			{
				String message = "Temp database failed to close. Error: " + StringUtil.errorMessage(tempHE);
				settings.logMessage(message, 3);
				// The closing failure is logged and then raised again, so shutdown stops at this
				// step.
				throw new WrappedException(ErrorFactory.format("Temp database creation failed. Error: {0}", new Object[] { StringUtil.errorMessage(tempHE) }));
			}
			
			settings.logMessage("Temp database closed successfully.", 3);
		}

	}
	
	/**
	 * Opens a SQLite database that can be used to run queries locally.
	 */
	public void openSqlite() throws Exception
	{
	
		String sqliteFile = PathUtil.combine(getLocation3(), "cache.db");
	
		if (sqliteDb == null)
		{
			sqliteDb = new CacheServer(Dialect.SQLITE.getDriverClass(), "jdbc:sqlite://" + sqliteFile);
		}
	
	}
	
	/**
	 * Synchronizes the schema of the tables, views and stored procedures to the SQLite database.
	 */
	public void syncTables() throws Exception
	{
	
		if (sqliteDb == null)
			return;
	
		// The schema is marked synchronized before copying, so a failure part way through is not
		// repeated on the next call.
		if (!sqliteDb.isSynchronized())
		{
	
			sqliteDb.markSynchronized();
	
			List<String> remoteTables = new ArrayList<String>();
			
			String catalog = settings.getCatalog();
			String schema = settings.getSchema();
	
			// Empty catalog and schema names are passed on as null.
			if (StringUtil.isNullOrEmpty(catalog))
				catalog = null;
	
			if (StringUtil.isNullOrEmpty(schema))
				schema = null;
		
			// sync tables
			TableList tables = settings.getTables(null, null, null);
			
			for (int c = 0; c < tables.count(); c++)
			{
				remoteTables.add(tables.getName(c));
			}

			for (String tableName : remoteTables)
			{
				ColumnList2 columns = settings.listColumns(null, null, tableName);
				sqliteDb.syncTable(catalog, schema, tableName, false, columns);
			}
	
			// sync views
			List<String> remoteViews = new ArrayList<String>();
			TableList views = settings.listViews(null, null, null);
	
			for (int c = 0; c < views.count(); c++)
			{
				remoteViews.add(views.getName(c));
			}
	
			for (String tableName : remoteViews)
			{
				ColumnList2 columns = settings.listColumns(null, null, tableName);
				sqliteDb.syncTable(catalog, schema, tableName, true, columns);
			}
	
			// sync stored procedures
			NamedItemList procedures = settings.listProcedures(null, null, null);
	
			for (int c = 0; c < procedures.size(); c++)
			{
				String procedureName = procedures.getName(c);
				ParamList params = settings.listProcedureParams(null, null, procedureName);
				sqliteDb.syncProcedure(catalog, schema, procedureName, params);
			}
	
		}
	
	}
	
	/**
	 * Updates the cache key from the connection string if requested or if a key is already set.
	 */
	public void refreshKey(boolean updateCacheKey)
	{
	
		// A key is only refreshed when asked for or when one is already set, so an empty key stays
		// empty until it is first requested.
		if (updateCacheKey || !StringUtil.isNullOrEmpty(cacheKey))
			cacheKey = settings.getConnectionString(true);
	
	}
	
	/**
	 * Sets the cache key from the connection string and the cache database from the connection
	 * properties.
	 */
	public void prepare() throws Exception
	{
	
		refreshKey(true);
		connect();
	
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public String getDataDirectory() throws AppException
	{
		return getDbLocation();
	}
	
	public int getQueryCacheSize()
	{
		return queryCacheSize;
	}
	
	/**
	 * Loads information about the current cache settings from the connection settings.
	 */
	public void loadSettings() throws Exception
	{
	
		String querySize = settings.getProperty("querycache");
	
		if (querySize != null && querySize.length() > 0)
		{
			// A value that is present always resets the size, and a value that is not numeric
			// raises an error rather than keeping the old size.
			queryCacheSize = 0;
	
			try
			{
				queryCacheSize = Integer.parseInt(querySize);
			}
			catch (Exception _e)
			{
				throw ErrorFactory.create("ConnectionException", "The QueryCache property requires a numeric value.", new Object[0]);
			}
	
			// A size of zero or less leaves the query cache unset.
			if (queryCacheSize > 0)
			{
				queryCache = QueryCache.get(cacheKey);
	
				if (queryCache == null)
					queryCache = QueryCache.create(cacheKey);
			}
	
		}
	
		String sSchemaCacheDur = settings.getProperty("schemacacheduration");
		
		if (sSchemaCacheDur != null && sSchemaCacheDur.length() > 0)
		{
			schemaCacheDuration = 0;
	
			try
			{
				schemaCacheDuration = Integer.parseInt(sSchemaCacheDur);
			}
			catch (Exception _e)
			{
				throw ErrorFactory.create("ConnectionException", "The SchemaCacheDuration property requires an integer value.", new Object[0]);
			}
		
		}
		
	}
	
	/**
	 * Executes an INSERT, UPDATE, or DELETE statement against the local cache database, or begins, commits
	 * or rolls back a cache transaction.
	 */
	public RecordSet executeUpdate(final CacheServer cacheDb, final CacheStatement update, final List<Param> params) throws Exception
	{
		
		final CacheManager metaCache = settings.getMetadataCache();
		CacheServer cache = cacheDb;

		// a transaction id opens, commits or rolls back a separate cache database connection

		if ((update.isBeginTransaction() || update.isCommitTransaction() || update.isRollbackTransaction()) && (update.getTransactionId() == null || update.getTransactionId().length() <= 0))
			throw ErrorFactory.create("ExecutionException", "Transaction Id was missing.", new Object[0]);
		else if (update.getTransactionId() != null && update.getTransactionId().length() > 0)
		{
			if (update.isBeginTransaction())
			{
				// Transaction ids are stored in upper case, so "tx1" and "TX1" name the same
				// transaction and cannot both be open.
				if (transactions.containsKey(update.getTransactionId().toUpperCase()))
					throw ErrorFactory.create("ExecutionException", "Transaction [{0}] is already open.", new Object[] { update.getTransactionId() });

				// Each transaction gets its own cache database connection, kept in the static
				// table until it is committed or rolled back.
				cache = metaCache.createCacheDb();
				transactions.put(update.getTransactionId().toUpperCase(), cache);
				cache.transactional = true;
				cache.open();
				// the transaction is committed or rolled back explicitly
				cache.getConnection().setAutoCommit(false);
				return new UpdateCountResult(0);
			}
			else
			{
				// A transaction id without begin, commit or rollback runs the update on that
				// transaction's connection instead of the given one.
				cache = transactions.get(update.getTransactionId().toUpperCase());

				if (cache == null)
					throw ErrorFactory.create("ExecutionException", "The transaction [{0}] does not exist.", new Object[] { update.getTransactionId() });

				if (update.isCommitTransaction())
				{
					cache.getConnection().commit();
					cache.close();
					transactions.remove(update.getTransactionId().toUpperCase());
					return new UpdateCountResult(0);
				}
				else if (update.isRollbackTransaction())
				{
					cache.getConnection().rollback();
					cache.close();
					transactions.remove(update.getTransactionId().toUpperCase());
					return new UpdateCountResult(0);
				}

			}
		}

		// Delete criteria are applied first, even when there is no select statement afterwards.
		if (update.hasDeleteCriteria())
		{
			TableSource table = update.getTable();
			String criteria = update.getDeleteCriteria();
			cache.deleteRows(table.getName(), criteria);
		}

		boolean cacheFailed = false;
		
		int affected = 0;
		
		if (update.isGetDeleted())
			return removeDeleted(cache, update, params);

		// Without a select statement only the transaction step or the delete is done, and zero
		// rows are reported.
		if (update.getSelectStatement() == null)
			return new UpdateCountResult(affected);

		Query query = Query.create();
		query.setIdentifierQuoting(settings.getIdentifierQuoting());
		query.setStatement(update.getSelectStatement());
		String sql = query.toSql();

		String tableName = update.getTable().getName();
		
		StatementFactory provider = new StatementFactory();
		StatementHandle handle = provider.create(settings, 1, sql);

		if (handle instanceof StreamingStatement)
		{
			StreamingStatement streamHandle = (StreamingStatement)handle;
			
			// make sure the select isn't limited by client cursors
			streamHandle.setUseCursors(false);
		}

		if (update.isMetadataOnly())
		{
			handle.setMode(2);
		}

		RecordSet recordSet = handle.execute(params);
		
		// check system for override
		CacheOptions metaOptions = cache.getOptions();

		boolean isAppend = update.isAppend() || metaOptions.isAppendMode();
		boolean isOverwrite = update.isOverwrite() || metaOptions.isOverwriteMode();
		boolean keepTypeInfo = (update.isKeepTypeInfo() || metaOptions.isKeepTypeInfo());
		boolean tempCache = update.isTempCache() || metaOptions.isTempCache();
		boolean ignoreConstraints = (update.isIgnoreErrors() || metaOptions.isContinueOnError());

		int returnCount = 0;
	
		// bulk copy is used when requested, not appending, without a batch size and not into a temporary cache
		boolean allowBulkCopy = update.useBulkCopy && !isAppend && metaOptions.getBatchSize() == -1
				&& metaOptions.isBulkCopyEnabled() && !tempCache;
	
		if (allowBulkCopy)
		{
			settings.getMetadataCache().cacheDb.batchProcessor = new BatchProcessor(cache, CacheConnector.open(settings, handle.getSource().getName()), recordSet.getColumns(), update);
			settings.getMetadataCache().cacheDb.batchProcessor.merge(update, tempCache);
			settings.getMetadataCache().cacheDb.transactional = true;
			// Bulk copy writes through its own processor, so overwriting and appending are
			// switched off and the per-row insert below is skipped.
			isOverwrite = false;
			isAppend = false;
		}
	
		try
		{	
			if (isOverwrite)
				cache.clearTable(tableName);

			TableDescriptor descriptor = null;

			// If the Update has prepared TableDescriptor info, reuse it
			if (recordSet instanceof MemoryRecordSet)
				descriptor = ((MemoryRecordSet)recordSet).getDescriptor();
			else
			{
				GraphQuery q = handle.getQuery();

				if (q.getFromClause() != null && q.getFromClause().isVirtual())
					q = QueryRewriter.rewrite(q, recordSet);
			
				// we add the result columns now to expand the virtual tables in the column tree
				SchemaColumnResolver resolver = new SchemaColumnResolver(settings, null, new ColumnList2(recordSet.getColumns()));
				if (q.getTable() instanceof ColumnSource)
					((ColumnSource) q.getTable()).expandWildcard(recordSet.getColumns());
				q.getTable().resolveColumns(resolver);
				descriptor = q.getTable();
			}
			
			cache.alterSchema = update.isAlterSchema();
			cache.beginTable(tableName, descriptor, recordSet.getColumns(), tempCache, keepTypeInfo, null);
	
			if (isAppend)
			{
				cache.beginAppend();
			}
	
			StringBuilder failedRows = new StringBuilder();
			boolean hasMoreRows = recordSet.next();

			while (hasMoreRows)
			{
				
				if (allowBulkCopy)
				{
					hasMoreRows = settings.getMetadataCache().cacheDb.batchProcessor.addRow(recordSet, true);
				}
				else
				{
					
					try
					{
						if (isAppend)
							cache.appendRow(recordSet);
						else
							cache.insertRow(recordSet);
						
						hasMoreRows = recordSet.next();
					}
					catch (Exception cacheEx)
					{
						if (!ignoreConstraints)
							throw cacheEx;

						// The row number is one-based and counts every row read so far, so it
						// matches the position of the row in the result.
						failedRows.append("Failed to cache row [").append(returnCount + 1).append("] ").append(StringUtil.errorMessage(cacheEx)).append(System.getProperty("line.separator"));

						// skip the failed row
						hasMoreRows = recordSet.next();
					}
				}
				
				// The count includes rows that failed while errors were ignored, so it is the
				// number of rows read, not the number stored.
				returnCount++;
				
			}
			
			// finish the bulk copy; without any rows its temporary table is dropped
			if (settings.getMetadataCache().cacheDb.batchProcessor != null && settings.getMetadataCache().cacheDb.batchProcessor.started)
			{
				// With no rows copied, the temporary table is dropped instead of committed, so an
				// empty result leaves no bulk copy behind.
				if (returnCount == 0)
				{
					settings.getMetadataCache().cacheDb.batchProcessor.dropTable(settings.getMetadataCache().cacheDb.batchProcessor.tempTable);
					settings.getMetadataCache().cacheDb.batchProcessor.close();
					settings.getMetadataCache().cacheDb.batchProcessor = null;
				}
				else
				{
					settings.getMetadataCache().cacheDb.batchProcessor.flushBatch();
				}
			}
			
			// report the rows that failed while errors were ignored
			if (failedRows.length() > 0)
			{
				throw new Exception(failedRows.toString());
			}
			
			// The flag is cleared only after the bulk copy has been committed and no row has
			// failed, so the finally block can tell a success from a failure.
			cacheFailed = false;
		}
		catch (Exception ex)
		{
			Exception cacheEx = ex;

			// The affected count is only added to the message when type information is kept on the
			// command itself, not through the cache options.
			if (returnCount > 0 && update.isKeepTypeInfo())
			{
				cacheEx = new Exception(StringUtil.errorMessage(ex) + " Cache update affected: " + returnCount + ".");
			}

			settings.logMessage(("Cache failed: " + StringUtil.errorMessage(cacheEx)), 0);
			cacheFailed = true;
			throw cacheEx;
		}
		finally
		{

			// On failure a started bulk copy is rolled back, its temporary table is dropped only
			// when the processor reports ok, and the processor is released; on success it is
			// completed instead.
			if (cacheFailed)
			{
				if (settings.getMetadataCache().cacheDb.batchProcessor != null && settings.getMetadataCache().cacheDb.batchProcessor.started)
				{
					settings.getMetadataCache().cacheDb.batchProcessor.rollback();

					if (settings.getMetadataCache().cacheDb.batchProcessor.ok)
						settings.getMetadataCache().cacheDb.batchProcessor.dropTable(settings.getMetadataCache().cacheDb.batchProcessor.tempTable);

					settings.getMetadataCache().cacheDb.batchProcessor.close();
					settings.getMetadataCache().cacheDb.batchProcessor = null;
				}
			}
			else if (settings.getMetadataCache().cacheDb.batchProcessor != null)
			{
				settings.getMetadataCache().cacheDb.batchProcessor.complete(false);
				settings.getMetadataCache().cacheDb.batchProcessor = null;
			}
			
			// This runs in every case, so the cache table update is always ended, and committed
			// only when nothing failed.
			cache.endUpdate(!cacheFailed);

			recordSet.close();
		}
	
		return new UpdateCountResult(returnCount);
		
	}

	/**
	 * CACHE ... GETDELETED: the source reports the rows deleted since the WHERE's time; each is
	 * removed from the cache table by its key columns (by all the columns reported when none is a
	 * key). Returns the number of rows removed.
	 */
	private RecordSet removeDeleted(CacheServer cache, CacheStatement update, List<Param> params) throws Exception
	{

		String tableName = update.getTable().getName();
		RecordSet deleted = new StatementFactory().create(settings, 1, Query.create().toSql(update.getSourceTable())).execute(params);
		int removed = 0;

		try
		{
			ColumnInfo[] columns = deleted.getColumns();
			List<Integer> keys = new ArrayList<Integer>();

			for (int i = 0; i < columns.length; i++)
				if (columns[i].isKey())
					keys.add(i);

			for (int i = 0; keys.isEmpty() && i < columns.length; i++)
				keys.add(i);

			if (keys.isEmpty() || !cache.tableExists(tableName))
				return new UpdateCountResult(0);

			StringBuilder where = new StringBuilder();

			for (int i : keys)
				where.append(where.length() > 0 ? " AND " : "").append(cache.quoteIdentifier(columns[i].getName())).append("=?");

			try (java.sql.PreparedStatement statement = cache.getConnection().prepareStatement("DELETE FROM " + cache.quoteIdentifier(tableName) + " WHERE " + where))
			{
				while (deleted.next())
				{
					for (int k = 0; k < keys.size(); k++)
						statement.setObject(k + 1, deleted.getValue(keys.get(k)));

					removed += statement.executeUpdate();
				}
			}
		}
		finally
		{
			deleted.close();
		}

		return new UpdateCountResult(removed);

	}

	/**
	 * Optimized update routine for cached query tables. This routine is a more optimized version of executeUpdate since it
	 * does not need to do most of the checks that the regular executeUpdate has.
	 */
	public RecordSet executeCached(final CacheServer cacheDb, final CacheStatement update, final List<Param> params) throws Exception
	{

		String sql = Query.create().render(update.getSelectStatement());
		int returnCount = 0;
		String tableName = update.getTable().getName();
		
		StatementFactory provider = new StatementFactory();
		StatementHandle handle = provider.create(settings, 1, sql);
		
		RecordSet result = null;

		try
		{
			result = handle.execute(params);
	
			// check to see if the table we are trying to cache still exists
			if (!cacheDb.tableExists(tableName))
				return new UpdateCountResult(returnCount);
		
			boolean tempCache = (update.isTempCache() || cacheDb.getOptions().isTempCache());
			boolean keepTypeInfo = (update.isKeepTypeInfo() || cacheDb.getOptions().isKeepTypeInfo());

			GraphQuery tableData = handle.getQuery();
	
			cacheDb.beginTable(tableName, tableData.getTable(), result.getColumns(), tempCache, keepTypeInfo, null);
		
			// A row is counted only when the cache database reports it affected, so unchanged rows
			// are left out of the count.
			while (result.next())
			{
				cacheDb.updateRow(result);
		
				int inserted = cacheDb.getAffectedRows();
				
				if (inserted > 0)
					returnCount++;
			}
	
			cacheDb.endUpdate(true);
		}
		catch (Exception e)
		{
			cacheDb.endUpdate(false);
			throw e;
		}
		finally
		{
			if (result != null)
				result.close();
		}

		return new UpdateCountResult(returnCount);
		
	}

	/**
	 * Creates a cache database using the current cache driver, connection, database type and options.
	 */
	public CacheServer createCacheDb() throws Exception
	{
	
		CacheServer cacheDb = new CacheServer(getDriver(), getConnectionUrl(), getDbType(), buildOptions());
		cacheDb.connection = settings;
		cacheDb.logger = settings;
		return cacheDb;
	
	}
	
	/**
	 * Sets the maximum size of the query cache for this connection.
	 */
	public void setQueryCacheSize(int querySize) throws Exception
	{
	
		if (queryCacheSize != querySize)
		{
			queryCacheSize = querySize;
			// A size of zero or less clears the property instead of storing it.
			settings.applyProperty("QueryCache", queryCacheSize > 0 ? querySize + "" : null);
		}
		
		
		if (queryCacheSize > 0)
		{
			if (queryCache == null)
			{
				queryCache = QueryCache.get(cacheKey);
	
				if (queryCache == null)
					queryCache = QueryCache.create(cacheKey);
			}
		}
		else
		{
			queryCache = null;
		}

	}
	
	/**
	 * Retrieves a lock by the given name that can be used to synchronize a set of objects.
	 * If a lock by that name already exists, that lock is returned instead.
	 */
	public static Object getNamedLock(String name)
	{
	
		Object result = null;
	
		synchronized (lock) {
	
			// Names are upper-cased, so "a" and "A" return the same lock object; the lock makes
			// the check and the insert one step.
			name = name.toUpperCase();
	
			if (namedLocks.containsKey(name))
				result = namedLocks.get(name);
			else
			{
				result = new Object();
				namedLocks.put(name, result);
			}
	
		}
	
		return result;
	
	}
	
	/**
	 * Replaces the rows of the given user in a table of the cache database with the given <tt>List</tt> of
	 * <tt>AuthContext</tt> objects. Each <tt>AuthContext</tt> object is used as a row in the table.
	 */
	public boolean replaceTable(SqlConnection cache, String tableName, List<AuthContext> dataRows, String user)
	{
	
		boolean result = false;
		
		if (cache == null || dataRows == null || dataRows.size() == 0 || tableName == null || tableName.equals(""))
			return result;
		
		// Uppercase is applied first, so when both case properties are set the user name ends up
		// lowercase.
		if (user != null && settings.getBooleanProperty(CacheManager.upperCaseKey, false))
			user = user.toUpperCase();
		
		if (user != null && settings.getBooleanProperty(CacheManager.lowerCaseKey, false))
			user = user.toLowerCase();
		
		try 
		{
			// remove the previous rows
			if (SqlHelper.tableExists(cache, tableName)) 
			{
				
				// With a non-empty user the rows are filtered on the tablename column; single
				// quotes are doubled so the value stays one SQL literal. A null or empty user is
				// passed to the DELETE as it stands.
				if (user != null && user.length() > 0)
					user = "tablename = '" + user.replace("'", "''") + "'";
				
				SqlHelper.execute(cache, StringUtil.format("DELETE FROM {0} WHERE ({1})", new String [] { cache.quote(tableName), user }));
			}
			
			// insert the new rows
			result = createTable(cache, tableName, dataRows);

		}
		catch (Exception _e) 
		{
			result = false;
		}
			
		return result;
		
	}
	
	/**
	 * Caches the schema information of a single table or view.
	 */
	public void putTable(final String tableName, final TableInfo cacheTable, final TableType tableType)
	{
	
		putTableCache(cacheKey, tableName, cacheTable, tableType, schemaCacheDuration);
	
	}
	
	/**
	 * Checks to see if a table has been cached and returns the <tt>TableInfo</tt> object if so.
	 */
	public TableInfo getTable(final String tableName, final TableType tableType)
	{
	
		return getCachedTable(cacheKey, tableName, tableType, schemaCacheDuration);
	
	}
	
	/**
	 * Checks to see if a set of tables or views have been cached and returns the <tt>TableInfo</tt> objects if so.
	 */
	public TableInfo [] getTables(final TableType tableType)
	{
		
		return getCachedTables(cacheKey, tableType, schemaCacheDuration);
		
	}
	
	/**
	 * Caches the schema information for a set of columns in the current catalog and schema.
	 */
	public void putColumns(final String tableName, final ColumnDescriptor [] cacheColumns)
	{
	
		putColumnCache(cacheKey, tableName, cacheColumns, schemaCacheDuration);
	
	}
	
	/**
	 * Checks to see if a set of columns has been cached and returns the <tt>ColumnInfo</tt> objects if so.
	 */
	public ColumnDescriptor [] getColumns(final String tableName)
	{
		
		return getCachedColumns(cacheKey, tableName, schemaCacheDuration);
		
	}

	/**
	 * Creates the metadata cache if needed and returns it.
	 */
	public MetaCache getMetaCache()
	{
		
		if (metaCache == null)
		{
			metaCache = new MetaCache(null);
			metaCache.setConnection(settings);
		}
		
		return metaCache;
		
	}
	
	/**
	 * Creates a temporary database which can be used by various query processors. The 
	 * database can be accessed using the field <tt>CacheManager.tempDb</tt>.
	 */
	public CacheServer createTempDb() throws Exception
	{
	
		String tempDbLocation = settings.getProperty("tempdblocation");
		
		String sDbLocation = tempDbLocation;

		try
		{
			// use an in-memory database unless a location is set
			if (tempDbLocation == null || tempDbLocation.length() <= 0)
			{
				sDbLocation = ":memory:";
			}
			else
				sDbLocation = ":" + tempDbLocation + File.separator;
			String sDbFileName = 'C' + settings.getConnectionName();
			tempDb = new CacheServer(derbyDriver, "jdbc:derby" + sDbLocation + sDbFileName + ";create=true");

			CacheOptions options = new CacheOptions();
			options.setEnforcePrimaryKeys(false);
			tempDb.setOptions(options);
			tempDb.open();
		}
		catch (Exception ex)
		{
			String message = "Temp database creation failed. Error: " + StringUtil.errorMessage(ex);
			settings.logMessage(message, 3);
			throw ErrorFactory.create("ConnectionException", "Temp database creation failed. Error: {0}", new Object[] { StringUtil.errorMessage(ex) });
		}

		settings.logMessage("Temp database created successfully.", 3);

		return tempDb;
	
	}

	/**
	 * Opens an SQL connection using the given JDBC driver and connection URL, or returns null if that fails.
	 */
	public SqlConnection openConnection(String jdbcProvider, String connectionUrl)
	{

		SqlConnection result = null;
	
		try 
		{
			result = SqlHelper.open(jdbcProvider, connectionUrl, buildOptions());
		}
		catch (Exception _e) 
		{
			result = null;
		}
		
		return result;
		
	}
	
	/**
	 * Closes an SQL connection if it is not null.
	 */
	public void closeConnection(SqlConnection connection) throws SQLException
	{
	
		if (connection != null)
			connection.close();
		
	}
	
	/**
	 * Selects all rows in the given table owned by the given user and returns all their values in a <tt>List</tt> of
	 * <tt>AuthContext</tt> objects. Each <tt>AuthContext</tt> object represents a single row.
	 */
	public List<AuthContext> selectRows(SqlConnection connection, String tableName, String userName)
	{
	
		List<AuthContext> ret = new ArrayList<AuthContext>();
	
		// A missing table name or connection returns null, while a missing table returns an empty
		// list.
		if (tableName == null || tableName.length() == 0 || connection == null)
			return null;
		
		if (userName == null)
			userName = "";
		
		// see if the server has override
		if (settings.getBooleanProperty(CacheManager.upperCaseKey, false))
		{
			tableName = tableName.toUpperCase();
			userName = userName.toUpperCase();
		}
		else if (settings.getBooleanProperty(CacheManager.lowerCaseKey, false))
		{
			tableName = tableName.toLowerCase();
			userName = userName.toLowerCase();
		}
		
		try 
		{
			if (SqlHelper.tableExists(connection, tableName)) 
			{
				
				if (userName != null && userName.length() > 0)
					userName = connection.quote("tablename") + "= '" + userName.replace("'", "''") + "'";
				
				connection.execute(SqlHelper.buildSelect(connection, tableName, userName), false);
				
				connection.startReading();
				
				while (connection.next()) 
				{
					
					ValueStore valueStore = new ValueStore();
					AuthRecord authContext = new AuthRecord(valueStore);
					authContext.setCaseInsensitive(true);
					
					int count = connection.getColumnCount();
					
					for (int i = 0; i < count; i++) 
					{
						
						Object value = connection.getValue(i);
						
						// Nulls are read as empty strings, matching readResultSet.
						if (value == null)
							value = "";
						
						authContext.put(connection.getColumnName(i), value.toString());
						
					}
					
					ret.add(authContext);
					
				}
				
			}
			
		}
		catch (Exception _e) 
		{
			
			// On any failure the method returns an empty list; the table, which holds every user's
			// rows, stays.
			ret.clear();
		}
		
		return ret;
	
	}

	/* -----------------------------------------------------------------------------------------------
	 * CacheServer operations.
	 * ----------------------------------------------------------------------------------------------- */
	
	/**
	 * Creates a friendly table (with only string fields) based on the <tt>AuthContext</tt> objects in the given <tt>List</tt>. Each key
	 * in the <tt>AuthContext</tt> objects will be used as a field, which can be used to read the associated value when
	 * iterating over the rows of the temporary table.
	 */
	public boolean createTable(SqlConnection joCache, String tableName, List<AuthContext> authValues) throws SQLException
	{

		// The case of the table name is changed before the empty check, so a null table name with
		// either case property set fails here rather than returning false.
		if (settings.getBooleanProperty(CacheManager.upperCaseKey, false))
			tableName = tableName.toUpperCase();
		else if (settings.getBooleanProperty(CacheManager.lowerCaseKey, false))
			tableName = tableName.toLowerCase();

		boolean ret = false;

		// reset the connection before writing to the cache database
		joCache.resetMetadata();

		if (joCache == null || authValues == null || authValues.size() == 0 || tableName == null || tableName.equals(""))
			return ret;

		try 
		{
			String createStatement = "";
			String insertFields = "";
			String insertParams = "";
			Vector<Object> expectedFields = new Vector<Object>();
			
			// turn the AuthContext object's fields into string fields
			for (String s : authValues.get(0).keys()) 
			{
				
				if (!createStatement.equals("")) 
				{
					createStatement += ",";
					insertFields += ",";
					insertParams += ",";
				}
				
				expectedFields.add(s);
				createStatement += joCache.quote(s) + " " + joCache.getColumnType("string", 2000);
				insertFields += joCache.quote(s);
				insertParams += "?";

			}
			
			String insertQuery = "INSERT INTO " + joCache.quote(tableName) + " (" + insertFields + ") VALUES (" + insertParams + ")";
			createStatement = "CREATE TABLE " + joCache.quote(tableName) + " (" + createStatement + ")";
			
			if (!SqlHelper.tableExists(joCache, tableName))
				SqlHelper.execute(joCache, createStatement);
			
			for (AuthContext authContext : authValues) 
			{
				
				Vector<Object> values = new Vector<Object>();
				
				for (int i = 0; i < expectedFields.size(); i++) 
				{
					values.add(authContext.get((String)expectedFields.get(i)));
				}

				SqlHelper.executeWithParams(joCache, insertQuery, values);
				
			}
			
			ret = true;

		}
		catch (Exception _e) 
		{
			if (joCache != null)
				SqlHelper.dropTable(joCache, tableName);
		}
		
		return ret;

	}
	
	/**
	 * Expires the cached schema information.
	 */
	public void clearCache()
	{
		
		expireCache(defaultTimeout);
		
	}
	
	
	
	/**
	 * Returns the location of the cache database for this connection.
	 */
	public String getDbLocation() throws AppException
	{
	
		settings.checkLocation();
	
		String dbName = "";
		String location = settings.getLocation2();
		String parentDir = StringUtil.getDirectory(location);
		String locationPath = settings.resolvePath(settings.getLocation2(), false);
	
		if (StringUtil.isRemotePath(location))
		{
			parentDir = "";
			locationPath = "";
		}
	
		if (!StringUtil.isNullOrEmpty(parentDir))
			return StringUtil.combinePath(parentDir, baseName);
	
		if (!StringUtil.isNullOrEmpty(locationPath))
			return StringUtil.combinePath(locationPath, baseName);
		
		try 
		{
			
			// Without a usable location, the name comes from the jar or folder this class was
			// loaded from, with its leading slash and extension removed.
			dbName = URLDecoder.decode(getClass().getProtectionDomain().getCodeSource().getLocation().getPath(), 
					"UTF-8");
			
			if (dbName.startsWith("\\") || dbName.startsWith("/"))
				dbName = dbName.substring(1);
			
			dbName = new File(dbName).getName();
			
			int pos = dbName.lastIndexOf('.');
			
			if (pos > -1)
				dbName = dbName.substring(0, pos);
			
		}
		catch (Exception _e) {}
		
		String localFile = settings.resolvePath(dbName, true);
		String ret = localFile;

		boolean canUse = true;
		
		synchronized (lock)
		{
			File localFileInfo = new File(localFile);
	
			// A probe file is created and deleted again to test whether the location can be
			// written; the lock keeps two threads from probing the same file at once.
			if (!localFileInfo.exists())
			{
				try 
				{
					canUse = localFileInfo.createNewFile();
				}
				catch (Exception _e) {} 
				finally 
				{
					if (localFileInfo.exists())
					{
						try 
						{
							localFileInfo.delete();
						}
						catch (Exception _e) {}
					}
				}
	
				canUse = canUse || localFileInfo.exists();
			}
	
			canUse = canUse || localFileInfo.canRead() || localFileInfo.canWrite();
		}
		
		// The returned path is the same whether or not the probe succeeded.
		if (!canUse)
			ret = localFile;

		return ret;

	}
	
	public String getDriver()
	{
		
		String ret = null;

		ret = settings.getProperty("cachedriver");
		
		if (StringUtil.isNullOrEmpty(ret))
			ret = settings.getProperty("cacheprovider");
		
		if (ret != null && ret.length() > 0)
			return ret;
		
		ret = derbyDriver;
		
		return ret;
		
	}
	
	public String getConnectionUrl() throws AppException
	{
	
		String cacheUrl = settings.getProperty("cacheconnection");

		// A Derby cache without a connection property gets an embedded database URL, and a
		// location it had to work out is stored back on the connection so later calls reuse it.
		if (StringUtil.isNullOrEmpty(cacheUrl) && getDriver().toLowerCase().equals(derbyDriver.toLowerCase()))
		{
			String cacheLocation = getLocation3();
	
			if (StringUtil.isNullOrEmpty(cacheLocation))
			{
				cacheLocation = getDbLocation();
				settings.applyProperty("cachelocation", cacheLocation);
			}
	
			cacheUrl = "jdbc:derby:" + cacheLocation + ";create=true";
		}
	
		return cacheUrl;
	
	}

	public String getLocation3()
	{
		
		return AbstractConnection.resolveTilde(settings.getProperty("cachelocation"));
		
	}
	
	/**
	 * Extracts the integer value of an option of the form Name=value. Zero or an invalid value gives -1.
	 */
	private int parseIntOption(String pageSize)
	{
		
		int ret = -1;
		// For example, "BatchSize=500" gives 500, while "BatchSize=0" or "BatchSize=x" gives -1.
		// An option with no "=" makes the index fail.
		String [] options = pageSize.split("=");
		
		try 
		{
			ret = StringUtil.toInt(options[1]);
		}
		catch (AppException e)
		{
			ret = -1;
		}
		
		if (ret == 0)
			ret = -1;
			
		return ret;
		
	}

	public CacheOptions buildOptions()
	{
		
		CacheOptions options = new CacheOptions();
		
		String temp = null;
		
		temp = getUpperCaseSetting();
		
		if (temp != null && temp.length() > 0)
			options.setStoresUppercaseIdentifiers(parseBoolean(temp));
		
		temp = getLowerCaseSetting();
		
		if (temp != null && temp.length() > 0)
			options.setStoresLowercaseIdentifiers(parseBoolean(temp));
		
		temp = getTransactionSizeSetting();
		
		if (temp != null && temp.length() > 0)
			options.setCacheTransactionSize(parseIntOrDefault(temp, 0));
		
		temp = getCommandTimeoutSetting();
		
		if (temp != null && temp.length() > 0)
			options.setCommandTimeout(parseIntOrDefault(temp, 0));

		temp = getEnforcePrimaryKeysSetting();
		
		if (temp != null && temp.length() > 0)
		{
			boolean keep = parseBoolean(temp);
			
			options.setEnforcePrimaryKeys(keep);
		}
		else
		{
			// The global setting is only used when the connection property for enforcing primary
			// keys is missing or empty.
			temp = Config.instance.getValue(ConfigKey.EnforcePrimaryKeys);
			
			if (temp != null && temp.length() > 0)
			{
				boolean keep = parseBoolean(temp);
				
				options.setEnforcePrimaryKeys(keep);
			}
		}
		
		// Allow user to override how the data is copied to the cache db
		
		String propName = "cacheoptions";
		String optionList = settings.getProperty(propName);

		if (optionList != null && optionList.length() > 0)
		{
			// All whitespace is removed first, so " AutoCommit , TEMP " is read as two options.
			String sanitized = StringUtil.replacePattern(optionList, "\\s+", "");
			String [] list = sanitized.split(",");
			
			for (int i = 0; i < list.length; i++)
			{
				String option = list[i];
				
				if (option.equalsIgnoreCase("AutoCommit"))
					options.setAutoCommit(true);
				else if (option.equalsIgnoreCase("AutoTruncateStrings"))
					options.setAutoTruncateStrings(true);
				else if (option.equalsIgnoreCase("AlterSchema"))
					options.setAlterSchema(true);
				else if (option.equalsIgnoreCase("WithTruncate"))
					options.setWithTruncate(true);
				else if (option.equalsIgnoreCase("DropExisting"))
					options.setDropExisting(true);
				else if (option.equalsIgnoreCase("EnforcePrimaryKeys"))
					options.setEnforcePrimaryKeys(true);
				else if (option.startsWith("BatchSize"))
					options.setBatchSize(this.parseIntOption(option));
				else if (option.startsWith("TransactionSize"))
					options.setTransactionSize(this.parseIntOption(option));
				else if (option.equalsIgnoreCase("ReplaceInvalidDatesWithNull"))
					options.setReplaceInvalidDatesWithNull(true);
				else if (option.equalsIgnoreCase("StoresUppercaseIdentifiers"))
					options.setStoresUppercaseIdentifiers(true);
				else if (option.equalsIgnoreCase("StoresLowercaseIdentifiers"))
					options.setStoresLowercaseIdentifiers(true);
				else if (option.equalsIgnoreCase("ContinueOnError"))
					options.setContinueOnError(true);
				else if (option.equalsIgnoreCase("TEMP") || option.equalsIgnoreCase("TEMPORARY"))
					options.setTemporary(true);
			}
			
		}

		return options;
		
	}

	/**
	 * Extracts the value of the Upper Case setting from the connection properties, if it exists.
	 */
	private String getUpperCaseSetting()
	{
		
		return settings.getProperty(CacheManager.upperCaseKey);
		
	}
	
	/**
	 * Extracts the value of the Lower Case setting from the connection properties, if it exists.
	 */
	private String getLowerCaseSetting()
	{
		
		return settings.getProperty(CacheManager.lowerCaseKey);
		
	}
	
	/**
	 * Extracts the value of the EnforcePrimaryKeys setting from the connection properties, if it exists.
	 */
	private String getEnforcePrimaryKeysSetting()
	{
		
		return settings.getProperty(CacheManager.enforcePrimaryKeyKey);
		
	}
	
	/**
	 * Extracts the value of the transaction size setting from the connection properties.
	 */
	private String getTransactionSizeSetting()
	{
		
		return settings.getProperty(transactionSizeKey);
		
	}
	
	/**
	 * Extracts the value of the command timeout setting from the connection properties.
	 */
	private String getCommandTimeoutSetting()
	{
		
		return settings.getProperty(commandTimeoutKey);
		
	}
	
	/* -----------------------------------------------------------------------------------------------
	 * Local database helper methods.
	 * ----------------------------------------------------------------------------------------------- */
	
	/**
	 * Puts the given <tt>TableInfo</tt> indexed by key into the local cache.
	 */
	private void putTableCache(String cacheId, String tableName, TableInfo cacheTable, TableType tableType, int duration)
	{
	
		if (!enabled || cacheTable == null || tableName.length() == 0)
			return;
	
		TableCache joTblCache = getCacheFor(cacheId);
	
		if (tableType == TableType.ST_TABLE)
		{
			joTblCache.putTable(tableName.toUpperCase(), cacheTable);
			
			// A duration of zero also stores the entry in this connection's own cache, which the
			// read methods then use with the default timeout.
			if (duration == 0)
				cache.putTable(tableName.toUpperCase(), cacheTable);
		}
		else if (tableType == TableType.ST_VIEW)
		{
			joTblCache.putView(tableName.toUpperCase(), cacheTable);
			
			if (duration == 0)
				cache.putView(tableName.toUpperCase(), cacheTable);
		}
	
	}
	
	/**
	 * Puts the given <tt>ColumnInfo</tt> indexed by key into the local cache.
	 */
	private void putColumnCache(String cacheId, String tableName, ColumnDescriptor[] cacheColumns, int duration)
	{
	
		if (!enabled || cacheColumns == null || cacheColumns.length == 0 || tableName == null || tableName.length() == 0)
			return;
	
		TableCache joTblCache = getCacheFor(cacheId);
		
		
		joTblCache.putColumns(tableName.toUpperCase(), cacheColumns);
		
		if (duration == 0)
			cache.putColumns(tableName.toUpperCase(), cacheColumns);

		settings.logMessage("Caching " + cacheColumns.length + " columns of the table " + tableName + ".", 5);
		
	}
	
	/**
	 * Retrieves all matching cached TableInfo objects stored in the cache indexed by key.
	 */
	private TableInfo [] getCachedTables(String cacheId, TableType tableType, int duration)
	{
	
		TableInfo[] ret = null;
	
		if (!enabled)
			return ret;
	
		if (tableType == TableType.ST_TABLE)
		{
			if (duration != 0)
				ret = getCacheFor(cacheId).getTables(duration);
			else
				ret = cache.getTables(defaultTimeout);
		}
		else if (tableType == TableType.ST_VIEW)
		{
			if (duration != 0)
				ret = getCacheFor(cacheId).getViews(duration);
			else
				ret = cache.getViews(defaultTimeout);
		}
	
		return ret;
		
	}
	
	/**
	 * Retrieves a cached TableInfo object stored in the cache indexed by key.
	 */
	private TableInfo getCachedTable(String cacheId, String tableName, TableType tableType, int duration)
	{
	
		if (!enabled || tableName == null || tableName.length() <= 0)
			return null;
	
		TableInfo cacheTable = null;
	
		if (tableType == TableType.ST_TABLE)
		{
			if (duration != 0)
				cacheTable = getCacheFor(cacheId).getTable(tableName.toUpperCase(), duration);
			else
				cacheTable = cache.getTable(tableName.toUpperCase(), defaultTimeout);
		}
		else if (tableType == TableType.ST_VIEW)
		{
			if (duration != 0)
				cacheTable = getCacheFor(cacheId).getView(tableName.toUpperCase(), duration);
			else
				cacheTable = cache.getView(tableName.toUpperCase(), defaultTimeout);
		}
	
		// A clone is returned so callers cannot change the cached entry.
		return (cacheTable == null ? null : cacheTable.clone());
		
	}
	
	/**
	 * Retrieves the cached ColumnInfo objects stored in the cache indexed by key.
	 */
	private ColumnDescriptor[] getCachedColumns(String cacheId, String tableName, int duration)
	{

		ColumnDescriptor [] ret = null;
		
		if (!enabled)
			return ret;
		
		if (duration != 0)
			ret = getCacheFor(cacheId).getColumns(tableName.toUpperCase(), duration);
		else
			ret = cache.getColumns(tableName.toUpperCase(), defaultTimeout);

		if (ret != null)
		{
			// The array is copied so callers cannot change the cached columns.
			ret = ret.clone();

			settings.logMessage("Retrieved " + ret.length + " cached columns of the table " + tableName + ".", 5);
			
		}

		return ret;
		
	}
	
	/**
	 * Expires the cached information of all connections and of the current one.
	 */
	private void expireCache(int dayRange)
	{
		
		synchronized (lock) 
		{
			
			// Only a positive range expires the shared caches of all connections; the cache of
			// this connection always expires with the default timeout.
			if (dayRange > 0) 
			{
				for (String key : tableCaches.keySet()) 
				{
					TableCache cache = tableCaches.get(key);
					cache.expire(dayRange);
				}
			}
			
			cache.expire(defaultTimeout);
			
		}
		
	}

	/**
	 * Tries to retrieve the vendor of this cacheDb from the connection properties, defaulting to Generic if not set.
	 */
	private DbType getDbType() throws Exception
	{
		
		DbType ret = DbType.Generic;
		String cacheDbSType = settings.getProperty("cachedbtype");
		
		if (cacheDbSType != null && cacheDbSType.length() > 0) 
		{
			
			if (cacheDbSType.equalsIgnoreCase("MySQL"))
				ret = DbType.MySQL;
			
			else if (cacheDbSType.equalsIgnoreCase("SQLServer"))
				ret = DbType.SQLServer;
			
			else if (cacheDbSType.equalsIgnoreCase("Derby"))
				ret = DbType.Derby;
			
			else if (cacheDbSType.equalsIgnoreCase("Oracle"))
				ret = DbType.Oracle;
			
			else if (cacheDbSType.equalsIgnoreCase("PostgreSQL"))
				ret = DbType.PostgreSQL;
			
			else if (cacheDbSType.equalsIgnoreCase("Generic"))
				ret = DbType.Generic;
			
			else
				throw ErrorFactory.create("ConnectionException",
						"The value for Cache DB Type was not recognized: [{0}]. Possible values are 'MySQL', 'SQLServer', 'Derby', 'Oracle', 'PostgreSQL', and 'Generic'.",
						new Object[] { cacheDbSType });
			
		}
		
		return ret;
		
	}
	
	/**
	 * Returns the cache indexed by the given key. If the TableCache does not exist, one is created.
	 */
	private static TableCache getCacheFor(String cacheId)
	{

		TableCache ret = null;
		
		// Keys are lower-cased, so connection strings that differ only in case share a cache.
		cacheId = cacheId.toLowerCase();
		
		synchronized (lock) 
		{
			ret = tableCaches.get(cacheId);
			
			if (ret == null) 
			{
				ret = new TableCache();
				tableCaches.put(cacheId, ret);
			}
			
		}
		
		return ret;
		
	}
	
	private static boolean parseBoolean(String value)
	{
		
		boolean ret = false;
		
		try 
		{
			// A value that cannot be parsed counts as false.
			ret = BooleanParser.parse(value);
		}
		catch (Exception _e) {}
			
		return ret;
			
	}
	
	private static int parseIntOrDefault(String value, int defVal)
	{
		
		int ret = defVal;
		
		try 
		{
			// A value that cannot be parsed gives the default instead of raising an error.
			ret = Integer.parseInt(value);
		}
		catch (Exception _e) {}
		
		return ret;
		
	}

}
