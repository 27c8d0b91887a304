/*
 * Runs one client connection that speaks a MySQL-style packet protocol. Received bytes pile up in
 * a buffer, and parsePacket cuts off one complete length-prefixed packet at a time. buildResponse
 * turns each packet into a greeting, a login reply or a command result through the
 * MySqlProtocolHandler. flushBuffer and drainBuffer hold that reply in pending and either send it
 * or, when there is no socket, hand it to the host for logging. startSession must run before data
 * arrives, because it creates the handler that parsing and replying use. Column lists come from
 * the host for the logged-in user, and the metadata methods turn descriptors from the statement
 * cache into property rows.
 */
package TelmeTec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * A client session.
 */
class ClientSession extends BaseSession
{
  /**
   * The provider name.
   */
  public final static String PROVIDER_NAME = "OData";

  /**
   * Protocol error codes.
   */
  protected final static int CODE_BASE = 2000,CODE_ERROR = CODE_BASE + 1,
                             CODE_COMMAND = CODE_BASE + 2;

  /**
   * Modes.
   */
  public final static int MODE_NONE = 0,MODE_ONE = 1,MODE_TWO = 2;

  /**
   * Handshake state.
   */
  private final static int HANDSHAKE_NONE = 0, HANDSHAKE_ONE = 1;

  /**
   * SSL/TLS handshake done. If this is a secure session.
   */
  private final static int HANDSHAKE_TWO = 2;

  /**
   * The lock object for ID purposes.
   */
  private static Object idLock = new Object();

  /**
   * The max ID allowed (2^24 - 1).
   */
  private final static int MAX_ID = 0xffffff;

  /**
   * The ID counter.
   */
  private static int idCounter = 0;

  /**
   * The local MySqlServer instance.
   */
  protected MySqlServer host;

  /**
   * The id of the session.
   */
  private int sessionId;

  /**
   * The protocol handler.
   */
  private MySqlProtocolHandler codec;

  /**
   * The server options.
   */
  private ServerOptions router;

  /**
   * The current packet sequence.
   */
  private byte sequence;

  /**
   * The main buffer for the session.
   */
  private ByteArrayOutputStream buffer;

  /**
   * The next packet.
   */
  private byte[] pending;

  /**
   * The cipher state in use.
   */
  private CipherState cipherIn;

  /**
   * The cipher state in use.
   */
  private CipherState cipherOut;

  /**
   * Whether the client has been authenticated.
   */
  private boolean authenticated;

  /**
   * Whether this is a SSL/TLS connection.
   */
  private boolean sslRequested;

  /**
   * Whether the client has requested the SSL/TLS handshake.
   */
  private boolean handshakeDone;

  /**
   * The scramble bytes.
   */
  private byte[] scramble;

  /**
   * The current handshake state.
   */
  private int handshakeState;

  /**
   * Whether this connection is closed.
   */
  private boolean closed;

  /**
   * Whether this session has a socket.
   */
  private boolean hasSocket;

  /**
   * The current user.
   */
  protected UserVariable currentUser;

  /**
   * The list of columns.
   */
  protected ArrayList columns;

  /**
   * Whether the colums are valid.
   */
  protected boolean columnsValid;

  /**
   * Cache used for table lookups.
   */
  private StatementCache statementCache = new StatementCache(this);

  /**
   * Constructs a ClientSession for a specified socket.
   * @param server the server to which this instance belongs.
   * @param pipe for reading and writing.
   * @param id the name of this session.
   */
  public ClientSession(BaseServer server,Socket pipe, String id)
  {
    // The given id is used for both the session name and its id.
    super(server,pipe,id,id);
    // host stays null for other server types, and only some methods, such as getColumnNames,
    // sendInfo and sendError, check for that.
    if (server instanceof MySqlServer)
      host = (MySqlServer)server;
    // Ids come from a static counter shared by every session in the process.
    sessionId = nextSessionId();
    codec=null;
    router=null;
    sequence=0;
    buffer=null;
    pending=null;
    cipherOut=cipherIn=null;
    authenticated=false;
    sslRequested=false;
    handshakeDone=false;
    handshakeState = HANDSHAKE_NONE;
    scramble = null;
    currentUser = null;
    columns = null;
    columnsValid=false;
    closed=false;
    // Without a socket, parsed packets go to host.logOutgoingBytes instead of being sent.
    hasSocket = (pipe != null);
  }

  /**
   * Sets up the client session.
   * @param ssl whether this is a SSL connection.
   * @return true if the session can be started successfully.
   */
  public boolean startSession(boolean ssl)
  {
    sslRequested=ssl;

    // One fresh CipherState serves as both input and output state until appendBuffer replaces
    // cipherOut.
    cipherOut =cipherIn = CipherState.create();
    try
    {
      // Creating the handler can throw PacketException, in which case the method returns false and
      // router stays null.
      codec=new MySqlProtocolHandler(ssl,this);
      router=new ServerOptions(host.getOptions(),this);
      return true;
    }
    catch(PacketException id)
    {
      return false;
    }
  }

  /**
   * Returns whether this server is ready to operate
   * @return true if the server is ready.
   */
  public boolean isReady()
  {
    return host.isTransactionsEnabled();
  }

  /**
   * Returns a reference to status.
   */
  public ServerOptions getStatus()
  {
    // Returns the host's shared options, whereas getSender returns the per-session ServerOptions
    // that startSession builds around them.
    return host.getOptions();
  }

  /**
   * Returns the options of this session.
   */
  public ServerOptions getSender()
  {
    return router;
  }

  /**
   * Returns the scramble bytes.
   */
  public byte[] getScramble()
  {
    return scramble;
  }

  /**
   * Sets the scramble bytes
   */
  public void setScramble(byte[] scr)
  {
   scramble=scr;
  }

 /**
   * Returns the names of the columns available to this session.
   * @return an array of column names.
   */
  public String[] getColumnNames()
  {
    String[] result;
    if (host!=null)
    {
      loadColumns();
      // Loading leaves columns null when no user is logged in, which gives an empty array.
      result=new String[(columns==null)?0:columns.size()];
      for (int t=0;t<result.length;t++)
      {
        Database2 column=(Database2) columns.get(t);
        // A null entry becomes an empty name, so each array position still matches its position in
        // columns.
        result[t]=(column==null)?"":column.getName();
      }
    }
    else
      result=new String[0];
    return result;
  }

  /**
   * Looks up a column by name, ignoring case.
   */
  public Database2 findColumn(String path)
  {
    Database2 col;

    loadColumns();
    // Scans the sorted list in order, ignoring case; a null path or a missing list gives null.
    for (int t=0;(path!=null)&&(columns!=null)&&(t<columns.size());t++)
      if ((col=(Database2) columns.get(t))!=null)
        if (path.equalsIgnoreCase(col.getName()))
        {
          return col;
        }
    return null;
  }

  /**
   * Loads the column descriptors from the host if not loaded.
   */
  private void loadColumns()
  {
    if (columns==null)
    {
      // With no current user this leaves columns null, and the method then returns without
      // sorting.
      refreshColumns();
      // With no current user, refreshColumns leaves columns null and nothing is sorted or
      // registered.
      if (columns==null)
        return;
      // Sorting by name makes the hash below depend only on the set of names, not on the order the
      // host returned them in.
      Collections.sort(columns,new ColumnComparator());

      // Registers a hash of the column names with the host.
      String s="";
      int t;
      for (t=0;t<columns.size();t++)
        s+=((Database2) columns.get(t)).getName();
      t=s.hashCode();
      host.updateStatusVersion(name,t);
    }
  }

  @Override
  public void onStatus(int status, String identity)
  {
    // flushBuffer sets HANDSHAKE_ONE when it starts the secure handshake, so the first status
    // after that marks the handshake finished and replaces the reported text.
    if (handshakeState==HANDSHAKE_ONE)
    {
      handshakeState = HANDSHAKE_TWO;
      identity = "SSL Handshake OK";
    }
    host.onNotice(getId(),status,identity);
  }

  /**
   * Sends any pending data to the socket.
   */
  @Override
  public void flushPending()
  {
    // Unlike flushBuffer, the drain does not check hasSocket, and it clears pending whenever no
    // exception occurs, even when the session is closed and nothing is sent.
    drainBuffer();
  }

  /**
   * Does processing on the data turning it into small packets and removing what has been parsed.
   * @param data the data blob to be processed in this session.
   */
  @Override
  public void onDataReceived(byte[] data, boolean flag)
  {
    synchronized (lock)
    {
      host.logBytes(getId(),data);
      // Passing false keeps any unparsed tail from earlier calls and appends the new bytes after
      // it.
      appendBuffer(data,false);
      flushBuffer();
      // The loop pauses while a handshake is in progress, so no packet is parsed until onStatus
      // moves the state on.
      while ((hasBufferedData()) && (handshakeState != HANDSHAKE_ONE))
      {
        int before = buffer.size();
        flushBuffer();
        // Stopping when a reply is still pending (a send failed) or nothing was consumed prevents
        // spinning. Example: 6 buffered bytes whose header announces a 10-byte payload need 14, so
        // the size does not change and the method returns to wait for more data.
        if ((pending != null) || ((buffer != null) && (buffer.size() == before)))
          return;
      }
    }
  }

  public void processPacket(byte[] packet)
  {
    if ((!closed) && (packet != null))
    {
      try
      {
        // Send failures are reported through sendError instead of being thrown to the caller.
        send(packet);
      }
      catch (Exception pez)
      {
        sendError(CODE_ERROR,CodecException.describe(pez));
      }
    }
  }

  /**
   * Flushes the next available buffer to the channel.
   */
  private void flushBuffer()
  {
    if (pending == null)
    {
      try
      {
        // Parse errors are reported and leave pending null.
        pending = parsePacket();
      }
      catch (Exception pez)
      {
        sendError(CODE_ERROR, CodecException.describe(pez));
      }
    }
    // buildResponse sets handshakeDone from the login capabilities, so the handshake starts after
    // the login reply is built but before that reply is sent. Moving to HANDSHAKE_ONE means it
    // starts only once.
    if ((sslRequested) && (handshakeDone) && (handshakeState == HANDSHAKE_NONE))
    {
      handshakeState = HANDSHAKE_ONE;
      try
      {
        startHandshake();
      }
      catch (Exception pez)
      {
        sendError(CODE_ERROR, CodecException.describe(pez));
      }
    }
    if ((!closed) && (pending != null))
    {
      try
      {
        // Without a socket, the host logs the reply instead.
        if (hasSocket)
          send(pending);
        else
          host.logOutgoingBytes(getId(),pending);
        // pending is cleared only after a successful hand-off; after an exception it stays set,
        // which makes onDataReceived stop its loop.
        pending = null;
      }
      catch (Exception pez)
      {
        sendError(CODE_ERROR,CodecException.describe(pez));
      }
    }
  }

  private boolean hasBufferedData()
  {
    // True only when unparsed bytes remain; close sets buffer to null, which makes this false.
    return ((buffer != null) && (buffer.size() > 0));
  }

  @Override
  public void onDisconnect(int status, String msg)
  {
    // The statement cache is emptied before closing, and the host is notified last.
    statementCache.clear();
    close();
    host.onSessionClosed(getId(),status,msg);
  }

  public void authenticate(String db, String usr, String pwd, byte[] flags, byte[] sc) throws ResponseException
  {
    // The previous user is cleared first, so a failed attempt leaves the session with no user.
    currentUser = null;
    boolean ok = false;
    String details = null;
    // An unknown user skips verification and falls through to the access-denied exception below.
    UserVariable authUser = host.findVariable(usr);
    if (authUser != null)
      try
      {
        if (verifyPassword(authUser.getPassword(), flags, sc))
        {
          currentUser = authUser;
          // Reloads the column list for the new user, so later lookups see that user's databases.
          refreshColumns();
          ok = true;
          sendInfo(0, Messages.format("User {0} connected from {1}:{2}.", new Object[] { usr, getRemoteHost(), "" + getRemotePort() }));
        }
      }
      catch (Exception pez)
      {
        // The exception text becomes the last part of the denial message; it stays null when the
        // password simply did not match.
        details = CodecException.describe(pez);
      }

    if (!ok)
      throw new ResponseException(ResponseInfo.ACCESS_DENIED.withMessage(Messages3.format("Access denied for user '{0}'@'{1}'.{2}", new Object[] { usr, getRemoteHost(), details })));
  }

  public void sendObject(Object object)
  {
    if (host != null)
      host.logObject(getId(), object);
  }

  boolean verifyPassword(String pwd, byte[] flags, byte[] sc) 
  {
    // The stored password is decoded to raw bytes, and an empty client token is accepted only when
    // nothing is stored.
    byte[] shaBytes = UserVariable.decodePassword(pwd);
    if (flags.length == 0) 
      return (shaBytes == null) || (shaBytes.length <= 0);
    else if (shaBytes != null)
      try
      {
        // Checks a challenge response: the digest of sc followed by the stored bytes is XORed byte
        // by byte with the client token flags, and the digest of that result must equal the stored
        // bytes. A token shorter than the digest makes the index run past flags, and the exception
        // caught below turns that into false.
        Digest sha = Digest.getInstance("SHA1");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(sc);
        buffer.write(shaBytes);
        byte[] shaBytes2 = sha.digest(buffer.toByteArray());
        for (int t = 0; t < shaBytes2.length; t++)
          shaBytes2[t] = (byte)(flags[t] ^ shaBytes2[t]);
        byte[] shaBytes3 = sha.digest(shaBytes2);
        // The lengths must match before the byte-by-byte compare, and any differing byte rejects
        // the password.
        if (shaBytes.length == shaBytes3.length)
        {
          for (int t = 0; t < shaBytes.length; t++)
            if (shaBytes[t] != shaBytes3[t])
              return false;
          return true;
        }
        else
          return false;
      }
      catch (Exception pez)
      {
        // Digest errors are reported with type -1 and count as a failed check.
        sendError(-1, CodecException.describe(pez));
        return false;
      }
    else
      return false;
  }

  /**
   * Appends data to the current buffer
   */
  private void appendBuffer(byte[] data, boolean clear)
  {
    // Each append replaces cipherOut with a fresh CipherState and leaves cipherIn untouched.
    cipherOut=CipherState.create();
    if (buffer == null)
      buffer = new ByteArrayOutputStream();
    // parsePacket passes clear=true to replace the buffer contents with the unconsumed tail.
    if (clear)
      buffer.reset();
    try
    {
      buffer.write(data);
    }
    catch(IOException iox) {}
  }

  private void drainBuffer()
  {
    try
    {
      if (pending == null)
        pending = parsePacket();
      if ((!closed) && (pending != null))
        send(pending);
      pending = null;
    }
    catch (Exception pez)
    {
      sendError(CODE_ERROR,CodecException.describe(pez));
    }
  }

  /** Parses a packet from the main buffer
   */
  private byte[] parsePacket()
  {
    byte[] data;
    synchronized (lock)
    {
      // A null buffer means nothing has been received yet, so the buffer is created and the server
      // greeting is built with no request packet.
      if (buffer == null)
      {
        buffer = new ByteArrayOutputStream();
        return buildResponse((byte[])null);
      }
      if (buffer.size() > 0)
      {
        data = buffer.toByteArray();
        int[] header = new int[] { 0, 0 };
        try
        {
          // readHeader fills header with the payload length at index 0 and the sequence number at
          // index 1.
          codec.readHeader(data, header);
        }
        catch(PacketException se)
        {
          sendError(ResponseInfo.COMMAND_FAILED.getCode(), CodecException.describe(se));
          // A bad header yields an error packet numbered one past the current sequence, and the
          // buffered bytes are left as they are.
          return codec.buildError((byte)(sequence + 1), ResponseInfo.COMMAND_FAILED.withMessage(CodecException.describe(se)), codec.getContext());
        }
        // The whole packet is the payload length plus four header bytes (3 + 1). Example: a 5-byte
        // payload needs 9 bytes, so with 12 buffered, 9 are taken and 3 remain.
        int n = header[0] + 3 + 1;
        // The client's sequence number is adopted here, and buildResponse then advances it to
        // number the reply.
        sequence=(byte)header[1];
        // A short buffer returns null and keeps all bytes for the next call.
        if (n <= data.length)
        {
          byte[] p = new byte[n];
          byte[] rest = new byte[data.length - n];
          System.arraycopy(data, 0, p, 0, n);
          System.arraycopy(data, n, rest, 0, data.length - n);
          appendBuffer(rest, true);
          return buildResponse(p);
        }
      }
    }
    return null;
  }

  public void close()
  {
    synchronized (lock)
    {
      // closed stops later sends in processPacket, flushBuffer and drainBuffer.
      closed=true;
      if (codec!=null)
        codec.release();
      codec=null;
      pending=null;
      if (buffer!=null)
      {
        try
        {
          buffer.close();
        } catch (IOException ds){}
        buffer = null;
      }
    }
  }

  /** Returns a reference to the cipherState.
   */
  public CipherState getCipherState()
  {
      return cipherIn;
  }

  /** Returns whether the request is allowed; always true.
   */
  public boolean isAllowed(String cellValue, String putSsn, String extra)
  {
      return true;
  }

  /**
   * Builds a response from a packet and returns the result
   */
  private byte[] buildResponse(byte[] requestPacket)
  {
    Object b;
    boolean ok;
    ResponseInfo responses;
    CommandResult results;
    PropertyBag context;

    // A request moves sequence to the reply number, and the finally block moves it once more.
    // Example: with client sequence 0 the reply carries 1 and sequence ends at 2.
    if (requestPacket != null)
      sequence++;
    b = null;
    responses = null;
    try
    {
      context = codec.getContext();
      if (!authenticated)
        if (requestPacket == null)
          try
          {
            // The greeting has no request, so sequence is not advanced first and the first
            // greeting carries 0.
            return codec.buildGreeting(sequence, sessionId);
          }
          catch(PacketException pe)
          {
            responses = ResponseInfo.HANDSHAKE_FAILED.withMessage(CodecException.describe(pe));
          }
        else
        {
          ok = false;
          try
          {
            ok = codec.readLogin(requestPacket);
            // Records whether bit 0x0800 is set in the client capabilities; flushBuffer combines
            // this with sslRequested to start the handshake.
            handshakeDone = (codec.getCapabilities() & 0x0800) == 2048;
          }
          catch(PacketException pe)
          {
            responses = ResponseInfo.HANDSHAKE_FAILED.withMessage(CodecException.describe(pe));
          }
          catch(ResponseException re)
          {
            responses = re.getResponse();
          }
          if (responses == null)
          {
            authenticated = ok;
            // A login that fails without an exception produces no reply at all.
            if (!authenticated)
              return null;
            return codec.buildOk(sequence, false, context);
          }
        }
      else
        try
        {
          // After login every packet is executed as a command, and the result may be null.
          results = codec.execute(requestPacket, context);
          if (results != null)
          {
            int resultCode = results.getCommand();
            // Result codes are only logged here, except code 1, which disconnects the session and
            // returns no reply.
            if (resultCode == 3)
              sendInfo(0, results.getArgument());
            else if (resultCode == 22)
              sendInfo(0, CommandResult.commandName(resultCode) + ":" + results.getArgument());
            else if (resultCode == 1)
            {
              sendInfo(0, CommandResult.commandName(resultCode));
              disconnect();
              return null;
            }
            else
              sendInfo(0, CommandResult.commandName(resultCode));
          }
          return codec.buildResult(sequence, results, context);
        }
        catch(PacketException pe)
        {
          // Query failures are logged as type 1 and turned into an error packet further down.
          sendInfo(1, Messages.format("The query failed: '{0}'.", new Object[] { CodecException.describe(pe) }));
          responses = ResponseInfo.COMMAND_FAILED.withMessage(CodecException.describe(pe));
        }
      if (responses == null)
      {
        responses = ResponseInfo.COMMAND_FAILED;
        byte[] r = codec.buildError(sequence, responses, context);
        sendError(CODE_COMMAND, Messages3.text("Unknown command."));
        return r;
      }
      else
      {
        // The error packet uses the same sequence number a normal reply would, and the host also
        // receives the message.
        byte[] r = codec.buildError(sequence, responses, context);
        sendError(CODE_COMMAND, responses.getMessage());
        return r;
      }
    }
    finally
    {
      // Runs on every path, including returns and exceptions, so the next packet number stays in
      // step.
      sequence++;
    }
  }

  void sendInfo(int type, String msg)
  {
    if (host != null)
      host.logServerMessage(getId(),type,msg);
  }

  /**
   * Error reports go to host.onMessage and are dropped when host is null.
   */
  void sendError(int type, String msg)
  {
    if (host != null)
      host.onMessage(getId(),type,msg);
  }

  public void refreshColumns()
  {
    // The old list is dropped first, so without a user columns stays null.
    columns=null;
    if (currentUser!=null)
    {
      columns = new ArrayList();
      // Copies the host's databases for the user's name into a new list, unsorted; loadColumns
      // sorts only a list it loads itself when columns was null.
      Database2[] cols=host.listDatabases(currentUser.getName()).toArray(new Database2[0]);
      for (int t=0;t<cols.length;t++)
        columns.add(cols[t]);
    }
  }

  public SessionReader createReader()
  {
    return new SessionReader();
  }

  public SessionWriter createWriter() throws MetadataException
  {
    return new SessionWriter(createReader());
  }

  public void resetColumns()
  {
    columnsValid=false;
    // The next loadColumns call reloads, sorts and re-registers the list.
    columns=null;
  }

  public UserVariable getCurrentUser()
  {
    return currentUser;
  }

  private static int nextSessionId() {
    synchronized (idLock) {
      // Wraps around before passing MAX_ID: after 0xffffff the next id is 1, so ids stay in
      // 1..0xffffff and 0 is never issued.
      if (idCounter>=MAX_ID)
        idCounter=0;
      idCounter++;
      return idCounter;
    }
  }

  public AbstractConnection lookupTable(String path, String loadType) throws MetadataException {
    try
    {
      // Script failures from the cache are rewrapped as MetadataException code 2, as in the other
      // metadata methods.
      return statementCache.lookup(path, loadType);
    }
    catch(ScriptFailureException sfe)
    {
      throw new MetadataException(2,CodecException.describe(sfe));
    }
  }

  public Vector getTables(String tableName, String catalog, String schema) throws MetadataException {
    try
    {
      // The schema argument is passed to the lookup as its load type.
      AbstractConnection context = lookupTable(tableName, schema);
      TableInfo tables[] = context.getTables(null, null);
      Vector vector = new Vector();
      for (int t = 0; t < tables.length; t++)
      {
        ConnectionProperties props = RowFactory.create();
        TableInfo contextTable = tables[t];
        props.set("SchemaName", contextTable.getSchemaName());
        props.set("TableName", contextTable.getTableName());
        props.set("TABLE_TYPE", "BASE TABLE");
        // The catalog argument filters by table name: null or "%" keeps every row, and any other
        // value keeps rows whose name matches ignoring case.
        if ((catalog == null) || (catalog.equals("%")) || (catalog.equalsIgnoreCase(contextTable.getTableName())))
          vector.add(props);
      }

      return vector;
    }
    catch (Exception e)
    {
      throw new MetadataException(2, CodecException.describe(e));
    }
  }

  public Vector getViews(String tableName, String catalog, String schema) throws MetadataException {
    try
    {
      AbstractConnection context = lookupTable(tableName, schema);
      // Same row shape as getTables, with TABLE_TYPE set to VIEW and the same catalog filter.
      TableInfo v[] = context.getViews(null, null);
      Vector vector = new Vector();
      for (int t = 0; t < v.length; t++)
      {
        ConnectionProperties props = RowFactory.create();
        TableInfo contextView = v[t];
        props.set("SchemaName", contextView.getSchemaName());
        props.set("TableName", contextView.getTableName());
        props.set("TABLE_TYPE", "VIEW");
        if ((catalog == null) || (catalog.equals("%")) || (catalog.equalsIgnoreCase(contextView.getTableName())))
          vector.add(props);
      }

      return vector;
    }
    catch (Exception pez)
    {
      throw new MetadataException(2, CodecException.describe(pez));
    }
  }

  public Vector getColumns(String tableName, String catalog, String schema) throws MetadataException {
    try
    {
      AbstractConnection context = lookupTable(tableName, schema);
      // The catalog argument is passed on as the third argument to getColumns and does not filter
      // rows here.
      ColumnDescriptor columns[] = context.getColumns(null, null, catalog);
      Vector vector = new Vector();
      for (int t = 0; t < columns.length; t++)
      {
        ConnectionProperties props = RowFactory.create();
        ColumnDescriptor column = columns[t];
        props.set("TableName", column.getTableName());
        props.set("ColumnName", column.getColumnName());
        // Each column is written twice: under mixed-case keys with booleans as "true"/"false"
        // text, and under upper-case keys with YES/NO and PRI/NO.
        props.set("IsNullable", column.isNullable() + "");
        props.set("DataType", column.getDataType() + "");
        props.set("ColumnSize", column.getSize() + "");
        props.set("IsKey", column.isKey() + "");
        props.set("MySqlDataType", MySqlTypes.typeName(column.getDataType(), column.getSize(), Boolean.valueOf(true)));
        props.set("FIELD", column.getColumnName());
        props.set("TYPE", MySqlTypes.typeName(column.getDataType(), column.getSize(), Boolean.valueOf(true)));
        props.set("NULL", column.isNullable() ? "YES" : "NO");
        props.set("KEY", column.isKey() ? "PRI" : "NO");
        props.set("DEFAULT", "NULL");
        props.set("EXTRA", "");
        props.set("PRIVILEGES", "select,insert,update,references");
        props.set("COMMENT", "");
        props.set("COLUMNSIZE", column.getSize() + "");
        vector.add(props);
      }

      return vector;
    }
    catch (Exception pez)
    {
      throw new MetadataException(2, CodecException.describe(pez));
    }
  }

  public Vector getIndexInfo(String tableName, String catalog, String schema) throws MetadataException {
    try
    {
      AbstractConnection context = lookupTable(tableName, schema);
      ColumnDescriptor columns[] = context.getColumns(null, null, catalog);
      int seq = 0;
      Vector vector = new Vector();
      for (int t = 0; t < columns.length; t++)
      {
        // Only key columns become index rows, and seq numbers them from 1 in column order.
        // Example: keys at positions 0 and 3 get 1 and 2.
        if (!columns[t].isKey())
          continue;
        ConnectionProperties props = RowFactory.create();
        ColumnDescriptor column = columns[t];
        props.set("TABLE", column.getTableName());
        props.set("NON_UNIQUE", "0");
        props.set("KEY_NAME", column.getColumnName() + "_UNIQUE");
        props.set("SEQ_IN_INDEX", ++seq + "");
        props.set("COLUMN_NAME", column.getColumnName());
        props.set("NULL", "");
        props.set("INDEX_TYPE", "BTREE");
        props.set("COMMENT", "");
        props.set("INDEX_COMMENT", "");
        vector.add(props);
      }

      return vector;
    }
    catch (Exception pez)
    {
      throw new MetadataException(2, CodecException.describe(pez));
    }
  }

  /**
   * Orders entries by name, and a null or non-Database2 first argument sorts before the other.
   */
  private class ColumnComparator implements Comparator
  {
    @Override
    public int compare(Object ob1, Object ob2)
    {
      if ((ob1==null)||(!(ob1 instanceof Database2)))
        return -1;
      else if ((ob2==null)||(!(ob1 instanceof Database2)))
        return 1;
      else
        return ((Database2) ob1).getName().compareTo(((Database2) ob2).getName());
    }
  }
}
