package TelmeTec;

import java.util.Hashtable;

/**
 * The query cache of a connection string. Connections with the same cache key share one.
 */
class QueryCache
{

	private static final Hashtable<String, QueryCache> caches = new Hashtable<String, QueryCache>();

	public static QueryCache get(String key)
	{
		return caches.get(key.toLowerCase());
	}

	public static QueryCache create(String key)
	{

		synchronized (caches)
		{
			QueryCache cache = caches.get(key.toLowerCase());

			if (cache == null)
			{
				cache = new QueryCache();
				caches.put(key.toLowerCase(), cache);
			}

			return cache;
		}

	}

}
