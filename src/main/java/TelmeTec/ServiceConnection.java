package TelmeTec;

import java.util.List;

/**
 * The engine contract between a connection and the data source. The metadata method names do not
 * say what they return: listTables gives catalogs, describeTable schemas, queryRows tables,
 * queryPage views, queryValues columns, queryIndexes procedures, queryKeys procedure parameters,
 * and isConnected tells whether a transaction is open.
 */
public interface ServiceConnection extends ConnectionBase {

	void open() throws Exception;

	void connect() throws Exception;

	void reset() throws Exception;

	void close() throws Exception;

	ServiceConnection duplicate();

	void setListener(PropertyHolder connection);

	SchemaCache getSession();

	boolean isConnected() throws Exception;

	void setAutoCommit(boolean value) throws Exception;

	void begin() throws Exception;

	void commit() throws Exception;

	void rollback() throws Exception;

	int getTimeout() throws Exception;

	void setTimeout(int value) throws Exception;

	String[] listTables() throws Exception;

	SchemaInfo[] describeTable(String catalog) throws Exception;

	TableInfo[] queryRows(String catalog, String schema) throws Exception;

	TableInfo[] queryPage(String catalog, String schema) throws Exception;

	ColumnInfo[] queryValues(String catalog, String schema, String table) throws Exception;

	ProcedureInfo[] queryIndexes(String catalog, String schema) throws Exception;

	ParamInfo[] queryKeys(String catalog, String schema, String procedure) throws Exception;

	RecordSet execute(Statement stmt) throws Exception;

	RecordSet executeWithParams(Statement stmt, List<Param> params, int behavior) throws Exception;
}
