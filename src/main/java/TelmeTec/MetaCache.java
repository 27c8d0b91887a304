package TelmeTec;

/**
 * The metadata cache of a connection, kept in a cache database when one is given.
 */
class MetaCache
{

	private CacheServer database;

	public MetaCache(CacheServer database)
	{
		this.database = database;
	}

	public void setConnection(AbstractConnection connection)
	{

		if (database != null)
			database.connection = connection;

	}

	public void close() throws Exception
	{

		if (database != null)
			database.close();

	}

}
