package TelmeTec;

/**
 * Vendor of a cache database, as named by the cachedbtype connection property.
 */
enum DbType
{
	Generic, MySQL, SQLServer, Derby, Oracle, PostgreSQL, SQLite
}
