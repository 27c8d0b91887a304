/*
 * Keeps a CDATA_SYNC_STATUS table in a JDBC database with one row per synced table, holding its
 * last modification time, last run time, status and info. The constructor picks a Dialect from the
 * driver name, connects and creates the status table when absent; updateStatus, getStatus,
 * getAllStatuses, clearStatus and dropSyncTables then read and write rows through that one
 * connection. Static helpers split a connection string into a base URL and key/value pairs and
 * rebuild it with one key's value forced.
 */
package TelmeTec;

import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SyncStatusCache {

    //The dialect used to talk to the cache.
    private Dialect cacheProvider;
    //A JDBC connection to the cache.
    private Connection connection;
    //The driver name used to connect to the cache.
    private String providerName;
    //The connection string used to connect to the cache.
    private String connectionString;
    //The name of the cache, set from Dialect.
    private String cacheName;
    //Whether a connection to the cache has been made.
    private boolean connected;

    /**
     * Pattern used by SyncStatus.toArray to format both times.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Connects at once through initialize, so a bad driver name or connection string makes
     * construction throw.
     */
    public SyncStatusCache(String provider, String connection) throws Exception {
        providerName = provider;
        connectionString = connection;
        this.connected = false;
        initialize();
    }

    /**
     * Returns true at once after a successful connect, so the later calls from updateStatus and
     * dropSyncTables cost nothing; with an empty driver name no dialect is chosen and the
     * exception below is thrown.
     */
    private boolean initialize() throws Exception{
        if(connected) return true;

        if(!StringUtil.isNullOrEmpty(providerName)){
            cacheProvider = Dialect.fromDriver(providerName);
            //If the cacheProvider is null, we use the generic SQL driver
            if(cacheProvider == null) {
                cacheProvider = Dialect.create(DbType.Generic);
                cacheProvider.setDriver(providerName);
            }
        }

        if(cacheProvider != null && !StringUtil.isNullOrEmpty(connectionString)) {
            try { //Try with pooling disabled first
            	// buildUrl only replaces the value of a Pooling key already in the string, never
            	// adds one, so "...?Pooling=True" becomes "...?Pooling=False"; any failure falls
            	// back to the string exactly as given.
            	connection = cacheProvider.connect(buildUrl(connectionString, "Pooling", "False"));
            } catch (Exception pe) { //Fall back to the connection string as given
                connection = cacheProvider.connect(connectionString);
            }
            // connected stays false when the driver hands back a closed connection, so the next
            // initialize call connects again.
            this.connected = !connection.isClosed();
        }

        if(connection == null || cacheProvider == null)
            throw new Exception("Couldn't create a cache connection, please make sure you have set the cache settings properly.");
        else {
            cacheName = cacheProvider.getName();
            return createStatusTable();
        }
    }

    /**
     * SELECT ... WHERE 0=1 returns no rows but fails when the table is missing, and any
     * SQLException counts as absent; execute returns true because a SELECT yields a result set.
     */
    private boolean tableExists(String tableName){
        if(connection == null || cacheProvider == null)
            return false;

        boolean tableExists = false;
        final String schema = cacheProvider.getIdentifierQuoter().quote(tableName);
        String sSql = "SELECT * FROM " + schema + " WHERE 0=1";

        try (PreparedStatement stmt = connection.prepareStatement(sSql)) {
            tableExists = stmt.execute();
        } catch(SQLException se) {
            tableExists = false;
        }
        return tableExists;
    }

    /**
     * Column types come from the dialect, with {1} used for both time columns, and the column
     * order TableName, LastModTime, LastRunTime, Status, Info is what getStatus reads by position.
     */
    private boolean createStatusTable() throws Exception {
        if(connection == null || cacheProvider == null)
            return false;

        if(tableExists("CDATA_SYNC_STATUS") == false) {
            String createSql = cacheProvider.toSql(GraphQuery.parse(StringUtil.format(
                    "CREATE TABLE CDATA_SYNC_STATUS (TableName {0}, LastModTime {1}, LastRunTime {1}, Status {2}, Info {3}, PRIMARY KEY (TableName))",
                    new String[] {cacheProvider.stringType(100), cacheProvider.dateTimeType(), cacheProvider.stringType(1), cacheProvider.textType() })));
            return executeUpdate(createSql, new ArrayList < Object > ());
        }
        return true;
    }

    private boolean appendAssignment(boolean needExtraComma, String key, String val, StringBuilder query) {
        if(!StringUtil.isNullOrEmpty(key)) {
            if(needExtraComma)  query.append(", ");
            query.append(key+" = '"+val+"'");
            return true;
        }
        return false;
    }

    /**
     * Binds parameters from index 1 in list order: DateFormatter values as Timestamps, anything
     * else cast to String, with null bound as a null string. Every failure, preparing included, is
     * rethrown with the query text, so this never returns false.
     */
    private boolean executeUpdate(String sQuery, ArrayList < Object > sqlParams) throws Exception {
        try (PreparedStatement pst = connection.prepareStatement(sQuery)) {
            for (int i = 0; i < sqlParams.size(); i++) {
                // Insert the parameters into the query before execution.
                if(sqlParams.get(i) instanceof DateFormatter)
                    pst.setTimestamp(i + 1, new Timestamp(((DateFormatter)sqlParams.get(i)).toDate().getTime()));
                else
                    pst.setString(i + 1, (String) sqlParams.get(i));
            }
            pst.executeUpdate();
            return true;
        } catch (Exception sqe) {
            throw new Exception("Query: [" + sQuery + "] failed. Details: " + sqe.getMessage());
        }
    }

    /**
     * An empty or null table name deletes every row; this path does not call initialize and relies
     * on the constructor having connected.
     */
    public boolean clearStatus(String tableName) throws Exception {
        String sql = StringUtil.isNullOrEmpty(tableName) ? "DELETE FROM CDATA_SYNC_STATUS" : "DELETE FROM CDATA_SYNC_STATUS WHERE TableName = ?";
        ArrayList < Object > sqlParams = new ArrayList < Object > ();
        if(!StringUtil.isNullOrEmpty(tableName)) sqlParams.add(tableName);
        return executeUpdate(sql,sqlParams);
    }

    /**
     * Statuses are read before the status table is dropped, since they list the data tables to
     * drop; getAllStatuses returns null when there are no rows, hence the null check.
     */
    public boolean dropSyncTables() throws Exception {
        if(!initialize()) return false;

        ArrayList<SyncStatus> status = getAllStatuses();
        if(status != null)
            for (SyncStatus s: status)
                if(tableExists(s.tableName))
                	executeUpdate("DROP TABLE "+cacheProvider.getIdentifierQuoter().quote(s.tableName), new ArrayList < Object > ());
        if(tableExists("CDATA_SYNC_STATUS"))
        	executeUpdate("DROP TABLE CDATA_SYNC_STATUS", new ArrayList < Object > ());
        return true;
    }
    private void appendParam(StringBuilder sb, ArrayList < Object > sqlParams,String paramName, Object paramValue){
        appendParam(sb, sqlParams, paramName, paramValue, false);
    }

    /**
     * Null values are skipped, so an UPDATE sets only the supplied columns, and parameters are
     * added in the same order as their placeholders. A comma is added only when text is already
     * present and noComma is false; noComma keeps one from following " WHERE ".
     */
    private void appendParam(StringBuilder sb, ArrayList < Object > sqlParams,String paramName, Object paramValue, boolean noComma){
        if(paramValue != null) {
            if(sb.length() > 0 && !noComma) sb.append(",");
            sqlParams.add(paramValue);
            sb.append(paramName).append("=").append("").append("?");
        }
    }

    /**
     * Returns false without writing when the table name is empty or all four values are empty,
     * though the lookup still runs. With no existing row it inserts all five values; otherwise it
     * updates only the non-null ones. Example: lastRunTime and status "Success" set, others null,
     * gives UPDATE CDATA_SYNC_STATUS SET LastRunTime=?,Status=? WHERE TableName=?.
     */
    public boolean updateStatus(SyncStatus status) throws Exception {
        if(!initialize()) return false;
        String sql = "";
        // Nothing to write when no value is set or the table name is missing
        boolean isValid = !((status.lastModTime == null && status.lastRunTime == null && StringUtil.isNullOrEmpty(status.status) && StringUtil.isNullOrEmpty(status.info)) || StringUtil.isNullOrEmpty(status.tableName));
        boolean success = isValid;
        ArrayList < Object > sqlParams = new ArrayList();

        SyncStatus oldStatus = getStatus(status.tableName);
        if(oldStatus == null) {
            sql = "INSERT INTO CDATA_SYNC_STATUS (TableName, LastModTime, LastRunTime, Status, Info)" + " VALUES (?, ?, ?, ?, ?)";
            sqlParams.add(status.tableName);
            sqlParams.add(status.lastModTime);
            sqlParams.add(status.lastRunTime);
            sqlParams.add(status.status);
            sqlParams.add(status.info);
        }
        else {
            StringBuilder query = new StringBuilder();
            appendParam(query, sqlParams, "LastModTime", status.lastModTime);
            appendParam(query, sqlParams, "LastRunTime", status.lastRunTime);
            appendParam(query, sqlParams, "Status", status.status);
            appendParam(query, sqlParams, "Info", status.info);
            query.append(" WHERE ");
            appendParam(query, sqlParams, "TableName", status.tableName, true);
            // The prefix is inserted last so the comma check in appendParam sees only the
            // assignments.
            query.insert(0,"UPDATE CDATA_SYNC_STATUS SET ");
            sql = query.toString();
        }

        if(success) success = executeUpdate(sql, sqlParams);

        return success;
    }

    /**
     * Columns are read by name, and null columns keep the SyncStatus defaults of empty strings and
     * null times; an empty table gives null, not an empty list.
     */
    public ArrayList<SyncStatus> getAllStatuses() throws Exception {
        ResultSet resultSet = QueryResult.executeQuery2(connection,"SELECT * FROM CDATA_SYNC_STATUS");
        ArrayList<SyncStatus> sss = new ArrayList<SyncStatus>();

        while(resultSet.next()){
            SyncStatus ss = new SyncStatus();
            String info = resultSet.getString("Info");
            String status = resultSet.getString("Status");
            Timestamp lastRunTime = resultSet.getTimestamp("LastRunTime");
            Timestamp lastModTime = resultSet.getTimestamp("LastModTime");
            String tableName = resultSet.getString("TableName");

            if(info != null) ss.info = info;
            if(status != null) ss.status = status;
            if(lastRunTime != null) ss.lastRunTime = new DateFormatter(lastRunTime);
            if(lastModTime != null) ss.lastModTime = new DateFormatter(lastModTime);
            if(tableName != null) ss.tableName = tableName;
            sss.add(ss);
        }
        resultSet.close();

        return sss.size() == 0 ? null : sss;
    }

    /**
     * Columns 2 to 5 are read by position, following the creation order, and null status or info
     * becomes "". Returns null when no row matches.
     */
    public SyncStatus getStatus(String tableName) throws Exception {
        SyncStatus ss = new SyncStatus();
        ss.tableName = tableName;
        String sSql = "SELECT * FROM CDATA_SYNC_STATUS WHERE tablename = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sSql)) {
        stmt.setString(1, tableName);
        ResultSet resultSet = stmt.executeQuery();
        if (resultSet != null && resultSet.next()) {
            ss.lastModTime = resultSet.getTimestamp(2) != null ?new DateFormatter(resultSet.getTimestamp(2)) : null;
            ss.lastRunTime = resultSet.getTimestamp(3) != null ?new DateFormatter(resultSet.getTimestamp(3)) : null;
            ss.status = resultSet.getString(4) != null ?resultSet.getString(4) : "";
            ss.info = resultSet.getString(5) != null ?resultSet.getString(5) : "";
            resultSet.close();
        } else {
            ss = null;
        }
        }

        return ss;
    }

    /**
     * Returns false only when closing throws; with no connection it returns true.
     */
    public boolean close()  {
        if (connection != null)  {
            try {
                connection.close();
            } catch(Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * The loop starts at index 1, so only the second entry runs: clear all rows, then the first
     * updateStatus finds no row and inserts, and the second finds it and updates Info.
     */
    public static void main(String[] args) throws Exception {
        Vector<String[]> cacheProviders = new Vector();
        cacheProviders.add(new String[]{"org.sqlite.JDBC", "jdbc:sqlite:C:\\Users\\exampleuser\\Documents\\Databases\\sfcache.db"});
        cacheProviders.add(new String[]{"cdata.jdbc.mysql.MySQLDriver", "jdbc:mysql:User=root; Password=YOUR_PASSWORD; Database=salesforce; Server=localhost; Port=3306;"});

        for(int i = 1; i< cacheProviders.size(); i++) {
            SyncStatusCache ssc = new SyncStatusCache(cacheProviders.get(i)[0], cacheProviders.get(i)[1]);
            if(!ssc.clearStatus("")) throw new Exception(cacheProviders.get(i)[0]+" clearStatus failed!");
            if(!ssc.updateStatus(new SyncStatus("Test Table", DateFormatter.parse("2016-04-04"),DateFormatter.parse("2016-04-08"),"Success","Info")))
                throw new Exception(cacheProviders.get(i)[0]+" insert with updateStatusTable  failed!");
            if(!ssc.updateStatus(new SyncStatus("Test Table", DateFormatter.parse("2016-04-04"),DateFormatter.parse("2016-04-08"),"Success","Info Updated")))
                throw new Exception(cacheProviders.get(i)[0]+" update with updateStatusTable  failed!");
            ssc.close();
        }
    }

    /**
     * With a url, rebuilds "url?k=v&k2=v2" in Hashtable enumeration order; without one, appends
     * each pair through DefaultPropertiesApplier after the regex strips one leading and one
     * trailing quote. The customizedKey value is replaced by forcedUrl only when that key is
     * already present.
     */
    public static String buildQueryString(Hashtable params, String url, String customizedKey, String forcedUrl) throws ExceptionFactoryError {
        boolean isUrlConstruction = url != null;
        StringBuilder res = new StringBuilder(isUrlConstruction ? url : "");
        Enumeration keys = params.keys();
        boolean firstParam = true;

        while (keys.hasMoreElements())
        {
            String key = keys.nextElement().toString();
            String value = key.equals(customizedKey) ? forcedUrl : (String)params.get(key);
            if(isUrlConstruction) {
                res.append(firstParam ? "?" : "&").append(key).append("=").append(value);
                firstParam = false;
            } else
                DefaultPropertiesApplier.appendConnectionProperty(res,key, StringUtil.replaceRegex(value,"^\"|\"$|^'|'$", ""));
        }
        return res.toString();
    }
    /**
     * baseUrl is a one-element array so parseConnectionString can hand the base URL back next to
     * the parameter table.
     */
    public static String buildUrl(String connectionString, String customizedKey, String forcedValue) throws Exception {
        String[] baseUrl = {null};
        Hashtable params = parseConnectionString(connectionString, baseUrl);
        return buildQueryString(params,baseUrl[0],customizedKey,forcedValue);
    }

    public static Hashtable parseConnectionString(String connectionString, String[] baseUrl) throws Exception {
        baseUrl[0]=null;;
        Hashtable params = new Hashtable();
        try {

            String allParams = (URI.create(connectionString.startsWith("jdbc:") ? connectionString.substring(5) : connectionString)).getRawQuery();
            // A URL without a query, such as jdbc:derby:dir;create=true, is kept as it is.
            if (allParams == null && connectionString.startsWith("jdbc:")) {
                baseUrl[0] = connectionString;
                return params;
            }
            String[] paramPairs = allParams.split("&");
            for (String p : paramPairs) {
                String[] kv = p.split("=");
                params.put(kv[0], kv[1]);
            }
            baseUrl[0] = StringUtil.split(connectionString,"?")[0];
        }catch (Exception e){ }

        if (baseUrl[0] == null)  // Assuming connection String is not in new Format
            params = DefaultPropertiesApplier.parseConnectionString(connectionString);
        return params;
    }

    /**
     * One row of the status table; the no-argument constructor gives empty strings and null times.
     */
    public static class SyncStatus {
        public String tableName;
        public DateFormatter lastModTime;
        public DateFormatter lastRunTime;
        public String status;
        public String info;

        public SyncStatus(){
            this("", null, null, "", "");
        }

        public SyncStatus(String tableName, DateFormatter lastModTime, DateFormatter lastRunTime, String status, String info) {
            this.tableName = tableName;
            this.lastModTime = lastModTime;
            this.lastRunTime = lastRunTime;
            this.status = status;
            this.info = info;
        }

        /**
         * Both times must be non-null here, because each is formatted with DATE_FORMAT.
         */
        public String[] toArray (){
            return new String[]{tableName, lastModTime.format(DATE_FORMAT), lastRunTime.format(DATE_FORMAT), status, info};
        }
    }

}
