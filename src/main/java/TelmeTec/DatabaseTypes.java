package TelmeTec;

/**
 * Names of database types.
 * 
 * 
 */
class DatabaseTypes
{
	/** SQLite */
	public static final String SQLITE = "SQLite";

	/** MySQL */
	public static final String MYSQL = "MySQL";

	/** Microsoft SQL Server */
	public static final String SQL_SERVER = "Microsoft SQL Server";

	/** Oracle */
	public static final String ORACLE = "Oracle";

	/** Microsoft Access */
	public static final String ACCESS = "Microsoft Access";

	/** Google Cloud SQL */
	public static final String CLOUD_SQL = "Google Cloud SQL";

	/** Windows Azure SQL */
	public static final String AZURE_SQL = "Windows Azure SQL";

	/** PostgreSQL */
	public static final String POSTGRES = "PostgreSQL";

	/** Amazon Redshift */
	public static final String REDSHIFT = "Amazon Redshift";


}
