/*
 * Runs a MySQL-protocol server on top of BaseServer. It keeps a registry of databases with their
 * allowed hosts, a list of user variables, and the client sessions keyed by IP address.
 * Configuration arrives through setConfig or configure, which either set flags for tracing,
 * transactions and grant checks or pass values to a ServerOptions object, falling back to the base
 * class for unknown names. listDatabases and findVariable answer lookups against the registries
 * while holding the inherited syncLock. Logging and tracing are forwarded to an optional
 * TraceListener, and most of them are simply dropped while no listener is set.
 */
package TelmeTec;

import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A MySql server implementation.
 */
public class MySqlServer extends BaseServer implements ServerListener {
    public static final int DEFAULT_LIMIT = 1000;
    private TraceListener listener;
    private Vector<Database2> databases;
    private Vector<UserVariable> variables;
    private int statusVersion;
    private boolean unusedFlag;
    /**
     * Sessions keyed by client IP address; a later session from the same address replaces the
     * earlier entry.
     */
    private Hashtable sessions = new Hashtable();
    private boolean traceEnabled;
    /**
     * Holds every option name that configure does not handle itself; configure asks it whether a
     * name is known.
     */
    private ServerOptions options = new ServerOptions(this);
    private boolean transactionsEnabled;
    private boolean grantEnabled;
    private static String SERVER_TYPE = "MYSQL";
    /**
     * One static lock shared by all instances and passed to the base constructor.
     */
    private static Object LOCK = new Object();
    private boolean initialized = false;

    public MySqlServer(Object obj) {
        super(obj, LOCK);
        // variables stays null until the first addVariable call, and findVariable treats null as
        // empty.
        databases = new Vector();
    }

    /**
     * Sets the implementation of TraceListener for tracing packet I/O for debugging.
     *
     * @param lst the listener implementation
     */
    @Override
    public void setTraceListener(TraceListener lst) {
        listener = lst;
    }

    /**
     * Get the server type
     */
    @Override
    public String getServerType() {
        return SERVER_TYPE;
    }

    @Override
    public void initialize() throws CodecException {
        // The guard means repeated calls enable the server only once.
        if (!initialized) {
            enable(true);
            initialized = true;
        }
    }

    @Override
    public void setPort(int port) throws CodecException {
        super.setPort(port);
    }

    @Override
    public void setMaxConnections(int maxConnections) throws CodecException {
        super.setMaxConnections(maxConnections);
    }

    @Override
    public void setActive(boolean flag) throws CodecException {
        super.setActive(flag);
    }

    @Override
    public boolean isSessionActive(String host) {
        // A host with no session reports inactive rather than failing.
        BaseSession sess = (BaseSession) getSessions().get(host);
        return (sess == null) ? false : sess.isActive();
    }

    @Override
    public void execute(String method) throws Exception {
        super.execute(method);
    }

    /**
     * Creates a user variable.
     *
     * @param name  the variable name
     * @param value the variable value
     */
    @Override
    public void addVariable(String name, String value) {
        // Create the variable list on first use.
        if (variables == null)
            variables = new Vector();

        // Each call appends, so a repeated name adds a second entry and findVariable returns the
        // one added first.
        UserVariable uv = new UserVariable("%", name, UserVariable.parseValue(value));
        variables.add(uv);
    }

    /**
     * Creates a new database.
     *
     * @param database the database name
     * @param host     the host
     */
    @Override
    public void addDatabase(String database, String host) {
        // Null or empty names are rejected before the duplicate check. That check ignores case, so
        // 'Sales' conflicts with 'sales'.
        if (database == null || database.length() == 0)
            throw new CodecException(Messages3.translate("The database name cannot be empty."));

        if (findDatabase(database) != null)
            throw new CodecException(Messages3.format("The database '{0}' already exists.", new Object[]{database}));

        Database2 db = new Database2(database, host);
        databases.add(db);
    }


    /**
     * Grants access on a database to a host.
     *
     * @param database the database name
     * @param host     the host
     */
    @Override
    public void grantDatabase(String database, String host) {
        // An unknown database is silently ignored.
        Database2 db = findDatabase(database);
        if (db != null)
            db.addHost(host);
    }

    @Override
    public void attachConnection(Object connection) throws Exception {
        setConnection((ServerConnection) connection);
    }

    @Override
    public void disconnect(int cid) throws Exception {
        dropConnection(cid);
    }

    /**
     * Determines if transactions are enabled.
     *
     * @return true if transactions are enabled
     */
    public boolean isTransactionsEnabled() {
        return transactionsEnabled;
    }

    /**
     * Gets the server options.
     *
     * @return the server options object
     */
    public ServerOptions getOptions() {
        return options;
    }

    /**
     * Sets a configuration setting or a server option.
     */
    @Override
    public void setConfig(String name, String value) throws Exception
    {
        // Only EnableGrant is routed through configure. Any other name, including the other keys
        // that configure recognises, is stored straight into the options when it is non-empty.
        if (StringUtil.matches("EnableGrant", name))
            configure(new ConfigOption(name + "=" + value));
        else
            setOption(name, value);
    }

    /**
     * Verifies the license.
     *
     * @param productKey the product key
     * @param packer     the packer value
     * @throws Exception if the license does not include this feature
     */
    @Override
    public void checkLicense(String productKey, String packer) throws Exception {
        // Any key other than these four, null included, throws.
        if (!"PRO".equals(productKey) && !"ENT".equals(productKey)
                && !"SRRF".equals(productKey) && !"1SRV".equals(productKey)) {
            throw new ServiceException("checkLicense", Messages3
                    .translate("The MySQL Remoting feature is only available with the " +
                            "Professional or Enterprise server license of the {0}."), packer);
        }
    }

    @Override
    protected String configure(ConfigOption request) {
        // When queried, each recognised key returns its current value as text; otherwise the key
        // is updated and the method falls through to return an empty string.
        if (request.hasName("InternalDataTrace")) {
            if (request.isQuery())
                return traceEnabled + "";

            traceEnabled = request.getBoolean();
        } else if (request.hasName("EnableTransactions")) {
            if (request.isQuery())
                return transactionsEnabled + "";

            transactionsEnabled = request.getBoolean();
        } else if (request.hasName("RequireSSL")) {
            // A query reports whether a connection object is set; a set request clears the
            // connection whatever value is given.
            if (request.isQuery())
                return (super.getConnection() != null) + "";

            setConnection((ServerConnection) null);
        } else if (request.hasName("EnableGrant")) {
            if (request.isQuery())
                return grantEnabled + "";

            grantEnabled = request.getBoolean();
        } else {
            // Names that ServerOptions does not know go to the base class, whose result is
            // returned instead.
            if (!options.hasOption(request.getName()))
                return super.configure(request);

            options.setOption(request.getName(), request.getValue());
        }

        return "";
    }

    private void setOption(String key, String value) {
        if (key != null && key.length() > 0)
            options.setOption(key, value);
    }

    private Database2 findDatabase(String name) {
        Database2 db;

        if (databases != null) {
            for (int i = 0; i < databases.size(); i++) {
                db = databases.get(i);
                // The match ignores case, and null entries in the list are skipped.
                if (db != null && name.equalsIgnoreCase(db.getName()))
                    return db;
            }
        }

        return null;
    }

    /**
     * Lists the available databases for the given host.
     *
     * @param host the host
     * @return list of database objects
     */
    public Vector<Database2> listDatabases(String host) {
        Vector<Database2> list = new Vector<Database2>();

        // A null or empty host gets an empty list, not null.
        if (databases == null || StringUtil.isEmpty(host))
            return list;

        synchronized (syncLock) {
            for (Database2 db : databases) {
                // With grant checks off, every database is listed; with them on, only databases
                // whose host list allows this host are listed.
                if (grantEnabled == false || db.allowsHost(host))
                    list.add(db);
            }
        }

        return list;
    }

    /**
     * Finds a user variable by name.
     *
     * @param name the user variable
     * @return the user variable
     */
    public UserVariable findVariable(String name) {
        // Returns null for a null or empty name, or when no variables exist; the comparison
        // ignores case.
        if (variables == null || StringUtil.isEmpty(name))
            return null;

        synchronized (syncLock) {
            for (UserVariable variable : variables) {
                if (name.equalsIgnoreCase(variable.getName()))
                    return variable;
            }
        }

        return null;
    }

    @Override
    protected BaseSession createSession(Socket socket, String ipAddress) {
        ClientSession session = new ClientSession(this, socket, ipAddress);

        // Only sessions that start successfully are registered, but the session is returned either
        // way; isSecure is true when a connection is set.
        if (session.startSession(isSecure()))
            sessions.put(ipAddress, session);

        return session;
    }

    @Override
    protected void onMessage(String source, int severity, String message) {
        if (listener != null)
            listener.onMessage(source, severity, message);
    }

    @Override
    protected void onFlags(String source, int severity, boolean[] components) {
        if (listener != null)
            listener.onFlags(source, severity, components);
    }

    @Override
    protected void onNotice(String source, int severity, String message) {
        if (listener != null)
            listener.onNotice(source, severity, message);
    }

    @Override
    protected void onLog(String source, int severity, String message) {
        if (listener != null)
            listener.onLog(source, severity, message);
    }

    private boolean isSecure() {
        return (super.getConnection() != null);
    }

    public void logBytes(String source, byte[] data) {
        if (listener != null)
            listener.onDataIn(source, data);
    }

    public void traceMessage(String source, int tag, String message) {
        if (listener == null)
            return;

        // Tag 0 marks a request and tag 1 a response; any other tag leaves the message without a
        // prefix.
        if (tag == 0)
            message = "Request: " + message;
        else if (tag == 1)
            message = "Response: " + message;

        listener.onTrace(3, source, 0, message, null, null);
    }

    public void logOutgoingBytes(String source, byte[] data) {
        if (listener != null)
            listener.onDataOut(source, data);
    }

    public void logServerMessage(String source, int level, String message) {
        // Logs through the base class first and then also to the listener, unlike onLog, which
        // reaches only the listener.
        super.onLog(source, level, message);
        if (listener != null)
            listener.onLog(source, level, message);
    }

    public void logObject(String id, Object obj) {
        // Response info is always logged; the packet traces below happen only while
        // InternalDataTrace is on.
        if (obj instanceof ResponseInfo)
            onLog(id, ((ResponseInfo) obj).getCode(), ((ResponseInfo) obj).getMessage());

        if (traceEnabled) {
            if (obj instanceof ResultSetPacket) {
                Vector rows = ((ResultSetPacket) obj).getRows();
                StringBuilder sb = new StringBuilder();
                Object build;
                // Rows are joined with CRLF and null rows are skipped; a null or empty row list
                // produces no trace.
                if (rows != null) {
                    for (int i = 0; i < rows.size(); i++) {
                        build = rows.get(i);
                        if (build != null)
                            sb.append(build.toString()).append("\r\n");
                    }
                }
                if (sb.length() > 0)
                    traceMessage(id, 1, sb.toString());
            } else if (obj instanceof OkPacket)
                traceMessage(id, 1, "OK Packet");
            else if (obj instanceof PreparedOkPacket)
                traceMessage(id, 1, "Prepared OK Packet");
        }
    }

    public void updateStatusVersion(String id, int sv) {
        // Only a changed version triggers a reset; repeating the same value does nothing.
        if (sv != statusVersion) {
            statusVersion = sv;
            Enumeration enume = sessions.keys();
            while (enume.hasMoreElements()) {
                String key = (String) enume.nextElement();
                // Every other session resets its columns and the session keyed by id is left
                // alone; values are cast to ClientSession, so each entry must be one.
                if (!key.equals(id))
                    ((ClientSession) sessions.get(key)).resetColumns();
            }
        }
    }
}
