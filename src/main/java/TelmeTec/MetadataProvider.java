package TelmeTec;

import java.util.List;
import java.util.Vector;

class MetadataProvider {
   private ClientSession session;
   private PropertyBag properties;
   private StatementFactory statementFactory;

   public void initialize(ClientSession session, PropertyBag properties) throws SqlException {
      if(properties == null) {
         // The session is not checked here, so a null session fails only when a lookup is made.
         throw new SqlException(-1, Messages3.format("The property bag cannot be null."));
      } else {
         this.session = session;
         this.properties = properties;
      }
   }

   public Object execute(GraphQuery query, List<Param> params, CharsetEntry charset) throws SqlException {
      try {
         return this.executeStatement(query, params, charset);
      } catch (SqlException e) {
         // Code 4 is answered with an error response carrying the syntax message instead of
         // propagating, so the client gets a reply on the same connection.
         if(e.getCode() == 4) {
            return ResponseInfo.errorBuilder.build(Messages3.format("There is an error in the SQL syntax; check the manual that corresponds to your \'{0}\' for the right syntax for SQL \'{1}\'", new Object[]{SyntaxKeywords.SYNTAX_TOKEN, query.getText()}));
         } else {
            // Every other failure is rewrapped with code 2, which discards the original code.
            throw new SqlException(2, CodecException.wrap(e));
         }
      }
   }

   public Object execute(AccountStatement statement) throws SqlException {
      String command = statement.getCommandName();
      // Commands other than CREATE USER, DROP USER and GRANT are accepted with an OK reply and do
      // nothing.
      if("CREATE USER".equals(command)) {
         return this.createUserStatement(statement);
      } else {
         return "DROP USER".equals(command)?this.dropUserStatement(statement):("GRANT".equals(command)?this.grantStatement(statement):new OkPacket());
      }
   }

   public FieldList listFields(String table, CharsetEntry charset) throws SqlException {
      try {
         Vector columns = this.getColumns(table);
         // The columns are copied into an array because collectRows works on arrays, not vectors.
         AuthContext[] rows = new AuthContext[columns.size()];

         int i;
         for(i = 0; i < columns.size(); ++i) {
            rows[i] = (AuthContext)columns.get(i);
         }

         Vector matched = new Vector();
         // A null filter is passed, so every column row is kept, ordered or filtered only as
         // collectRows decides.
         FilterUtils.collectRows(rows, "ColumnName", null, matched);
         ResultColumn[] fields = new ResultColumn[matched.size()];

         for(i = 0; i < matched.size(); ++i) {
            fields[i] = this.buildColumnInfo((AuthContext)matched.get(i), (String)null, charset);
         }

         return new FieldList(fields);
      } catch (Exception e) {
         // Any failure, including a missing database or table, is reported with the same generic
         // message.
         throw new SqlException(4, Messages3.format("Cannot list fields for table"));
      }
   }

   protected Vector getTables(String pattern) throws SqlException {
      String database = this.properties.getDatabase();
      checkDatabaseSelected(database);

      try {
         String user = this.properties.getUser();
         return this.session.getTables(database, pattern, user);
      } catch (Exception e) {
         throw new SqlException(2, CodecException.wrap(e));
      }
   }

   protected Vector getViews(String pattern) throws SqlException {
      String database = this.properties.getDatabase();
      checkDatabaseSelected(database);

      try {
         String user = this.properties.getUser();
         return this.session.getViews(database, pattern, user);
      } catch (Exception e) {
         throw new SqlException(2, CodecException.wrap(e));
      }
   }

   protected Vector getRoutines(String table, PatternFilter filter) throws SqlException {
      return new Vector();
   }

   protected Vector getIndexes(String table) throws SqlException {
      String database = this.properties.getDatabase();
      checkDatabaseSelected(database);
      // An empty or null table name is rejected before the session is asked.
      checkTableExists(table);

      try {
         String user = this.properties.getUser();
         return this.session.getIndexInfo(database, table, user);
      } catch (Exception e) {
         throw new SqlException(2, CodecException.wrap(e));
      }
   }

   protected Vector getColumns(String table) throws SqlException {
      String database = this.properties.getDatabase();
      checkDatabaseSelected(database);
      checkTableExists(table);

      try {
         String user = this.properties.getUser();
         return this.session.getColumns(database, table, user);
      } catch (Exception e) {
         throw new SqlException(2, CodecException.wrap(e));
      }
   }

   protected Object[] resolveQueryResult(GraphQuery query, List<Param> params, CharsetEntry charset) throws SqlException {
      ModelA select = (ModelA)query.getStatement();
      String database = this.properties.getDatabase();
      checkDatabaseSelected(database);
      TableSource source = select.getTableSource();
      String schema = null;
      if(source != null) {
         // The schema name wins over the catalog name when both are present.
         if(!StringUtil.isNullOrEmpty(source.getSchemaName())) {
            schema = source.getSchemaName();
         } else if(!StringUtil.isNullOrEmpty(source.getCatalogName())) {
            schema = source.getCatalogName();
         }
      }

      Object rows;
      ResultColumn[] columns;
      // Only a source whose schema or catalog is INFORMATION_SCHEMA (any case) is answered from
      // built rows; everything else, including a select with no table source, goes to the backend.
      if(source == null || schema == null || !schema.equalsIgnoreCase("INFORMATION_SCHEMA")) {
         RecordSet result = this.executeRawQuery(query, params);
         columns = buildColumnsFromResult(result, charset);
         rows = result;
      } else {
         String tableName = source.getTableName();
         // A set override database takes priority over the selected one, and it also becomes the
         // database name reported with the result.
         String targetDatabase = this.properties.getOverrideDatabase() != null?this.properties.getOverrideDatabase():this.properties.getDatabase();
         rows = this.buildInformationSchemaRows(schema, tableName, select.getColumns(), select.getFilter(), select.getItems(), targetDatabase);
         columns = buildColumnDefinitions(tableName, select.getColumns(), charset);
         database = targetDatabase;
      }

      return new Object[]{database, columns, rows};
   }

   protected Object[] resolveCallResult(GraphQuery query, CharsetEntry charset) throws SqlException {
      String database = this.properties.getDatabase();
      checkDatabaseSelected(database);
      if(!(query.getStatement() instanceof ProcedureCall)) {
         throw new SqlException(4, Messages3.format("The procedure name cannot be null."));
      } else {
         RecordSet result = this.executePreparedQuery(query);
         ResultColumn[] columns = buildColumnsFromResult(result, charset);
         Vector rows = readRows(columns, result, charset);
         return new Object[]{database, columns, rows};
      }
   }

   protected int executeInsert(GraphQuery query, List<Param> params) throws SqlException {
      return this.executeRawQuery(query, params).getRowCount();
   }

   protected int executeUpdate(GraphQuery query, List<Param> params) throws SqlException {
      return this.executeRawQuery(query, params).getRowCount();
   }

   protected int executeDelete(GraphQuery query, List<Param> params) throws SqlException {
      return this.executeRawQuery(query, params).getRowCount();
   }

   protected Vector getDatabases() throws SqlException {
      Vector rows = new Vector();
      String[] databases = this.properties.getDatabaseList();

      // A null database list yields an empty result; blank entries are trimmed and skipped.
      for(int i = 0; databases != null && i < databases.length; ++i) {
         String database = databases[i];
         if(database != null) {
            database = database.trim();
            if(database.length() > 0) {
               AuthContext row = new AuthContext();

               try {
                  row.put("Database", database);
                  rows.add(row);
               } catch (PropertyException e) {
                  throw new SqlException(1, CodecException.wrap(e));
               }
            }
         }
      }

      return rows;
   }

   protected Vector getSuperTables(PatternFilter filter) throws SqlException {
      return new Vector();
   }

   protected Vector getSuperTypes(PatternFilter filter) throws SqlException {
      return new Vector();
   }

   protected Vector getTableStatus(PatternFilter filter) throws SqlException {
      Vector tables = this.getTables((String)null);
      Vector rows = new Vector();

      for(int i = 0; i < tables.size(); ++i) {
         AuthContext table = (AuthContext)tables.get(i);
         AuthContext row = new AuthContext();

         try {
            row.put("NAME", table.get("TableName"));
            // Engine and comment are fixed values; only the name comes from the backend.
            row.put("ENGINE", "InnoDB");
            row.put("COMMENT", "");
            // The row is built before the filter test, so a filter rejection still costs the
            // property writes.
            if(FilterUtils.matchesFilter(filter, table, "TableName")) {
               rows.add(row);
            }
         } catch (PropertyException e) {
            throw new SqlException(2, CodecException.wrap(e));
         }
      }

      return rows;
   }

   protected Vector getVariables(String scope, PatternFilter filter) throws SqlException {
      ServerOptions options = this.getVariableStore(scope);
      String[] names = options.getOptionNames();
      Vector matched = new Vector();
      FilterUtils.collectMatching(names, filter, matched);
      Vector rows = new Vector();

      for(int i = 0; i < matched.size(); ++i) {
         String name = (String)matched.get(i);
         String value = options.getOption(name);
         // Variables whose value is null are left out of the listing.
         if(value != null) {
            AuthContext row = new AuthContext();

            try {
               row.put("VARIABLE_NAME", name);
               row.put("VALUE", value);
               rows.add(row);
            } catch (PropertyException e) {
               throw new SqlException(1, CodecException.wrap(e));
            }
         }
      }

      return rows;
   }

   protected AuthContext getCreateTable(String table) throws SqlException {
      AuthContext result = new AuthContext();
      Vector columns = this.getColumns(table);
      StringBuilder sql = new StringBuilder();
      sql.append("CREATE TABLE `").append(table).append("` (");
      StringBuilder keys = new StringBuilder();
      String newline = "\n";
      String indent = "  ";

      for(int i = 0; i < columns.size(); ++i) {
         try {
            AuthContext column = (AuthContext)columns.get(i);
            String name = (String)column.get("ColumnName");
            String type = (String)column.get("MySqlDataType");
            int size = StringUtil.parseIntOr((String)column.get("ColumnSize"), 0);
            boolean isKey = StringUtil.parseBoolOr((String)column.get("IsKey"), false);
            // The capped key length is computed but never used, so long key columns are emitted
            // with their full type.
            if(isKey && size > 255) {
               int keyLength = 255;
            }

            String nullability = StringUtil.parseBoolOr((String)column.get("IsNullable"), false)?"":"NOT NULL";
            String extra = "";
            if(i > 0) {
               sql.append(",");
            }

            sql.append(newline).append(indent).append("`").append(name).append("`");
            sql.append(" ").append(type);
            // The strings are compared by reference; this works only because both sides are
            // literals or the same literal.
            if(nullability != "") {
               sql.append(" ").append(nullability);
            }

            if(extra != "") {
               sql.append(" ").append(extra);
            }

            if(isKey) {
               if(keys.length() > 0) {
                  keys.append(", ");
               }

               keys.append("`").append(name).append("`");
            }
         } catch (PropertyException e) {
            throw new SqlException(1, CodecException.wrap(e));
         }
      }

      // Key columns are collected in column order and emitted as a single composite primary key.
      if(keys.length() > 0) {
         sql.append(", ").append(newline).append(indent).append("PRIMARY KEY(").append(keys.toString()).append(")");
      }

      // The statement always ends with a utf8 default charset, regardless of the connection
      // charset.
      sql.append(newline).append(")  DEFAULT CHARSET=utf8");

      try {
         result.put("CREATE_TABLE", sql.toString());
         return result;
      } catch (PropertyException e) {
         throw new SqlException(1, CodecException.wrap(e));
      }
   }

   protected Object grantStatement(AccountStatement statement) throws SqlException {
      throw new SqlException(2, Messages3.format("The SQL statement \'{0}\' is not supported.", new Object[]{statement.getCommandName()}));
   }

   protected Object createUserStatement(AccountStatement statement) throws SqlException {
      throw new SqlException(2, Messages3.format("The SQL statement \'{0}\' is not supported.", new Object[]{statement.getCommandName()}));
   }

   protected Object dropUserStatement(AccountStatement statement) throws SqlException {
      throw new SqlException(2, Messages3.format("The SQL statement \'{0}\' is not supported.", new Object[]{statement.getCommandName()}));
   }

   private ResultSetPacket executeSelect(GraphQuery query, List<Param> params, CharsetEntry charset) throws SqlException {
      // Recognized functions are answered locally without touching the database.
      String function = FunctionResolver.resolveFromStatement(query.getStatement());
      if(function != null) {
         return this.selectFunction(function);
      } else {
         Object[] resolved = this.resolveQueryResult(query, params, charset);

         try {
            String database = (String)resolved[0];
            ResultColumn[] columns = (ResultColumn[])((ResultColumn[])resolved[1]);
            // The third slot holds a live record set for backend queries and a vector of built
            // rows for INFORMATION_SCHEMA queries.
            if(resolved[2] instanceof RecordSet) {
               RecordSet result = (RecordSet)resolved[2];
               return new ResultSetPacket(database, columns, result);
            } else {
               Vector rows = (Vector)resolved[2];
               return new ResultSetPacket(database, columns, rows);
            }
         } catch (Exception e) {
            throw new SqlException(2, CodecException.wrap(e));
         }
      }
   }

   private Object handleInsert(GraphQuery query, List<Param> params) throws SqlException {
      if(query.getStatement() == null) {
         throw new SqlException(4, Messages3.format("The SQL text cannot be null."));
      } else {
         int count = this.executeInsert(query, params);
         return new OkPacket(count, 0, 0, "");
      }
   }

   private Object handleUpdate(GraphQuery query, List<Param> params) throws SqlException {
      if(query.getStatement() == null) {
         throw new SqlException(4, Messages3.format("The SQL text cannot be null."));
      } else {
         int count = this.executeUpdate(query, params);
         return new OkPacket(count, 0, 0, "");
      }
   }

   private Object handleDelete(GraphQuery query, List<Param> params) throws SqlException {
      if(query.getStatement() == null) {
         throw new SqlException(4, Messages3.format("The SQL text cannot be null."));
      } else {
         int count = this.executeDelete(query, params);
         return new OkPacket(count, 0, 0, "");
      }
   }

   private ResultSetPacket executeCommand(CommandPacket command) throws SqlException {
      switch(command.getType()) {
      case 2:
         return this.showCharsets(command.getArg());
      case 3:
         return this.showCollations(command.getArg());
      case 4:
         return this.showTables(command.getName(), command.getOptions());
      case 8:
         return this.showCreateTable(command.getOptions());
      case 10:
         return this.showDatabases();
      case 15:
         return this.showSuperTypes(command.getArg());
      case 17:
         return this.showIndexes(command.getOptions());
      case 25:
         return this.showSuperTables(command.getArg());
      case 31:
         // Case 31 is answered only with the SESSION modifier; otherwise it falls through to the
         // unsupported error.
         if(StringUtil.equalsIgnoreCaseSafe("SESSION", command.getName())) {
            return this.showPlugins(command.getArg());
         }
         break;
      case 32:
         return this.showTableStatus(command.getSchemaName(), command.getName(), command.getArg());
      case 33:
         return this.showTableList(command.getName(), command.getFilterItem());
      case 34:
         return this.showRoutines(command.getOptions(), command.getArg());
      case 35:
         return this.showVariables(command.getName(), command.getArg());
      case 36:
         return this.showEngines();
      default:
         break;
      }

      // The message placeholder is given no argument, so the command name is not filled in.
      throw new SqlException(4, Messages3.format("The SQL statement \'{0}\' is not supported."));
   }

   private Object executeCall(GraphQuery query, CharsetEntry charset) throws SqlException {
      Object[] resolved = this.resolveCallResult(query, charset);

      try {
         String database = (String)resolved[0];
         ResultColumn[] columns = (ResultColumn[])((ResultColumn[])resolved[1]);
         // A call that produces no columns is answered with OK instead of an empty result set.
         if(columns.length == 0) {
            return new OkPacket();
         } else {
            Vector rows = (Vector)resolved[2];
            return new ResultSetPacket(database, columns, rows);
         }
      } catch (Exception e) {
         throw new SqlException(2, CodecException.wrap(e));
      }
   }

   private Object executeStoredCall(StoredCall call) throws SqlException {
      try {
         // A null query is passed on to executeRawQuery, which reads its statement after the
         // connection lookup, so this path fails once a connection is found.
         return this.executeUpdate((GraphQuery)null, call.getArguments());
      } catch (Exception e) {
         throw new SqlException(2, CodecException.wrap(e));
      }
   }

   private Object setVariables(SetVariables statement) throws SqlException {
      for(int i = 0; i < statement.getCount(); ++i) {
         // The scope, name and value are read from getName, getValue and getScope respectively,
         // and the branches below depend on that mapping.
         String scope = statement.getName(i);
         String name = statement.getValue(i);
         String value = statement.getScope(i);
         ServerOptions options = this.getVariableStore(scope);
         // The scope is compared by reference, so only the identical "@" string instance takes
         // this branch; an equal string built elsewhere falls through to the name checks.
         if(scope == "@") {
            options.setOption(name, value);
         } else if(name.equalsIgnoreCase("NAMES")) {
            // value is either "charset" or "charset.collation"
            String[] parts = value.split("\\.");
            String charsetName = "";
            String collation = "";
            // For "utf8.utf8_general_ci" parts is {"utf8", "utf8_general_ci"}; the collation part
            // is read but not stored anywhere.
            if(parts.length == 1) {
               charsetName = parts[0];
            } else if(parts.length == 2) {
               charsetName = parts[0];
               collation = parts[1];
            }

            options.setOption(ServerOptions.CHARACTER_SET_CLIENT, charsetName);
            options.setOption(ServerOptions.CHARACTER_SET_CONNECTION, charsetName);
            options.setOption(ServerOptions.CHARACTER_SET_RESULTS, charsetName);
         } else if(name.equalsIgnoreCase("CHARACTER SET")) {
            String charsetName = value;
            options.setOption(ServerOptions.CHARACTER_SET_CLIENT, charsetName);
            options.setOption(ServerOptions.CHARACTER_SET_CONNECTION, charsetName);
            options.setOption(ServerOptions.CHARACTER_SET_RESULTS, "utf8");
         } else if(!name.equalsIgnoreCase("TRANSACTION")) {
            // New variables can only be created through the "@" branch; here an unknown name is
            // rejected before anything is written.
            if(!options.hasOption(name)) {
               throw new SqlException(2, Messages3.format("The variable \'{0}\' cannot be found.", new Object[]{name}));
            }

            options.setOption(name, value);
         }
      }

      return new OkPacket();
   }

   private ResultSetPacket emptyResult(EmptyResultStatement statement) throws SqlException {
      return new ResultSetPacket("", SchemaColumns.EMPTY);
   }

   private ResultSetPacket showVariable(String scope, String name) throws SqlException {
      ResultColumn[] columns = SchemaColumns.singleVariableColumns(name);
      String[] names = name.split(",");
      String value = this.getVariableStore(scope).getOption(names[0]);
      if(value != null) {
         AuthContext row = new AuthContext();

         try {
            row.put(names[0], value);
            for(int i = 1; i < names.length; ++i) {
               int dot = names[i].indexOf('.');
               row.put(names[i], this.getVariableStore(dot > 0 ? names[i].substring(0, dot) : null).getOption(names[i].substring(dot + 1)));
            }
         } catch (PropertyException e) {
            throw new SqlException(1, CodecException.wrap(e));
         }

         return new ResultSetPacket("", columns, row);
      } else {
         return new ResultSetPacket("", columns);
      }
   }

   private ResultSetPacket selectFunction(String function) throws SqlException {
      if(function == null) {
         throw new SqlException(3, Messages3.format("The function name cannot be null."));
      } else {
         ResultColumn[] columns;
         if(StringUtil.equalsIgnoreCaseSafe(FunctionResolver.FUNCTION_CATEGORY, function)) {
            columns = SchemaColumns.FUNCTION_COLUMNS;
         } else {
            columns = SchemaColumns.functionColumns(function);
         }

         String value = FunctionResolver.resolveFunctionValue(function, this.properties);
         if(value != null) {
            AuthContext row = new AuthContext();

            try {
               for(String f : function.split(",")) {
                  row.put(f, FunctionResolver.resolveFunctionValue(f, this.properties));
               }
            } catch (PropertyException e) {
               throw new SqlException(1, CodecException.wrap(e));
            }

            return new ResultSetPacket("", columns, row);
         } else {
            return new ResultSetPacket("", columns);
         }
      }
   }

   private ResultSetPacket showCharsets(PatternFilter filter) throws SqlException {
      ResultColumn[] columns = SchemaColumns.CHARSET_COLUMNS;
      String[] names = new String[CharsetEntry.ALL.length];

      for(int i = 0; i < CharsetEntry.ALL.length; ++i) {
         names[i] = CharsetEntry.ALL[i].getCharsetName();
      }

      Vector matched = new Vector();
      FilterUtils.collectMatching(names, filter, matched);
      Vector rows = new Vector();

      for(int i = 0; i < matched.size(); ++i) {
         CharsetEntry entry = CharsetEntry.findCharset((String)matched.get(i));
         if(entry != null) {
            AuthContext row = new AuthContext();

            try {
               row.put("CHARSET", entry.getCharsetName());
               row.put("DESCRIPTION", entry.getDescription());
               row.put("DEFAULT_COLLATION", "" + entry.getDefaultCollation());
               row.put("MAXLEN", "" + entry.getMaxLength());
               rows.add(row);
            } catch (PropertyException e) {
               throw new SqlException(1, CodecException.wrap(e));
            }
         }
      }

      return new ResultSetPacket("INFORMATION_SCHEMA", columns, rows);
   }

   private ResultSetPacket showCollations(PatternFilter filter) throws SqlException {
      ResultColumn[] columns = SchemaColumns.COLLATION_COLUMNS;
      String[] names = new String[CharsetEntry.ALL.length];

      for(int i = 0; i < CharsetEntry.ALL.length; ++i) {
         names[i] = CharsetEntry.ALL[i].getDefaultCollation();
      }

      Vector matched = new Vector();
      FilterUtils.collectMatching(names, filter, matched);
      Vector rows = new Vector();

      for(int i = 0; i < matched.size(); ++i) {
         CharsetEntry entry = CharsetEntry.findCollation((String)matched.get(i));
         if(entry != null) {
            AuthContext row = new AuthContext();

            try {
               row.put("COLLATION", entry.getDefaultCollation());
               row.put("CHARSET", entry.getCharsetName());
               row.put("ID", "" + entry.getId());
               row.put("DEFAULT", entry.isDefault()?"Yes":"No");
               row.put("COMPILED", entry.isCompiled()?"Yes":"No");
               row.put("SORTLEN", "" + entry.getSortLength());
               rows.add(row);
            } catch (PropertyException e) {
               throw new SqlException(1, CodecException.wrap(e));
            }
         }
      }

      return new ResultSetPacket("INFORMATION_SCHEMA", columns, rows);
   }

   private ResultSetPacket showTables(String modifier, String table) throws SqlException {
      ResultColumn[] columns = SchemaColumns.tableListColumns(modifier == null?false:modifier.equalsIgnoreCase("FULL"));
      // The second argument is used as a table name and its columns are returned as the listing
      // rows.
      Vector rows = this.getColumns(table);
      return new ResultSetPacket(this.properties.getDatabase(), columns, rows);
   }

   private ResultSetPacket showIndexes(String table) throws SqlException {
      ResultColumn[] columns = SchemaColumns.GENERIC_COLUMNS;
      Vector rows = this.getIndexes(table);
      return new ResultSetPacket(this.properties.getDatabase(), columns, rows);
   }

   private ResultSetPacket showRoutines(String table, PatternFilter filter) throws SqlException {
      ResultColumn[] columns = SchemaColumns.GENERIC_COLUMNS;
      Vector rows = this.getRoutines(table, filter);
      return new ResultSetPacket(this.properties.getDatabase(), columns, rows);
   }

   private ResultSetPacket showSuperTables(PatternFilter filter) throws SqlException {
      ResultColumn[] columns = SchemaColumns.SUPER_TABLE_COLUMNS;
      Vector rows = this.getSuperTables(filter);
      return new ResultSetPacket(this.properties.getDatabase(), columns, rows);
   }

   private ResultSetPacket showSuperTypes(PatternFilter filter) throws SqlException {
      ResultColumn[] columns = SchemaColumns.SUPER_TYPE_COLUMNS;
      Vector rows = this.getSuperTypes(filter);
      return new ResultSetPacket(this.properties.getDatabase(), columns, rows);
   }

   private ResultSetPacket showDatabases() throws SqlException {
      ResultColumn[] columns = SchemaColumns.databaseColumns("Database", "Database", "Database");
      Vector rows = this.getDatabases();
      return new ResultSetPacket("INFORMATION_SCHEMA", columns, rows);
   }

   private ResultSetPacket showCreateTable(String table) throws SqlException {
      ResultColumn[] columns = SchemaColumns.CREATE_TABLE_COLUMNS;
      AuthContext row = this.getCreateTable(table);
      return new ResultSetPacket(this.properties.getDatabase(), columns, row);
   }

   private ResultSetPacket showTableList(String modifier, String pattern) throws SqlException {
      String header = "Tables_in_" + this.properties.getDatabase();
      // The header follows the Tables_in_<database> convention, for example Tables_in_sales.
      ResultColumn[] columns = SchemaColumns.tableListColumnsNamed(modifier == null?false:modifier.equalsIgnoreCase("FULL"), "TableName", header, header);
      Vector rows = this.getTables(pattern);
      Vector views = this.getViews(pattern);
      // Views are appended after tables, so tables always come first in the listing.
      if(views != null && views.size() > 0) {
         rows.addAll(views);
      }

      return new ResultSetPacket("INFORMATION_SCHEMA", columns, rows);
   }

   private ResultSetPacket showTableStatus(String schema, String modifier, PatternFilter filter) throws SqlException {
      ResultColumn[] columns = SchemaColumns.TABLE_STATUS_COLUMNS;
      Vector rows = this.getTableStatus(filter);
      return new ResultSetPacket("INFORMATION_SCHEMA", columns, rows);
   }

   private ResultSetPacket showVariables(String scope, PatternFilter filter) throws SqlException {
      ResultColumn[] columns = SchemaColumns.VARIABLE_COLUMNS;
      Vector rows = this.getVariables(scope, filter);
      return new ResultSetPacket("INFORMATION_SCHEMA", columns, rows);
   }

   private ResultSetPacket showEngines() throws SqlException {
      ResultColumn[] columns = SchemaColumns.ENGINE_COLUMNS;
      return new ResultSetPacket("", columns, new Vector());
   }

   private ResultSetPacket showPlugins(PatternFilter filter) throws SqlException {
      ResultColumn[] columns = SchemaColumns.PLUGIN_COLUMNS;
      Vector rows = new Vector();
      return new ResultSetPacket("INFORMATION_SCHEMA", columns, rows);
   }

   public Object executeStatement(GraphQuery query, List<Param> params, CharsetEntry charset) throws SqlException {
      TableDescriptor statement = query.getStatement();
      if(query.getInfo() != null) return this.handleInsert(query, params); // SELECT ... INTO answers with the rows written
      if(statement instanceof ModelA) {
         return this.executeSelect(query, params, charset);
      } else if(statement instanceof InsertCommand || statement instanceof CacheStatement) {
         return this.handleInsert(query, params);
      } else if(statement instanceof UpdateCommand) {
         return this.handleUpdate(query, params);
      } else if(statement instanceof DeleteCommand) {
         return this.handleDelete(query, params);
      } else if(statement instanceof AccountStatement) {
         return this.executeNoOp((AccountStatement)statement);
      } else if(statement instanceof ProcedureCall) {
         return this.executeCall(query, charset);
      } else if(statement instanceof StoredCall) {
         return this.executeStoredCall((StoredCall)statement);
      } else if(statement instanceof CommandPacket) {
         return this.executeCommand((CommandPacket)statement);
      } else if(statement instanceof SetVariables) {
         return this.setVariables((SetVariables)statement);
      } else if(statement instanceof SingleVariableCommand) {
         SingleVariableCommand variable = (SingleVariableCommand)statement;
         return this.showVariable(variable.getName(), variable.getValue());
      } else {
         // Statement kinds not matched above get an OK reply, except empty-result statements,
         // which get an empty result set.
         return (Object)(statement instanceof EmptyResultStatement?this.emptyResult((EmptyResultStatement)statement):new OkPacket());
      }
   }

   protected String getVariableValue(String name) throws SqlException {
      ServerOptions options = this.getVariableStore((String)null);
      // The session store is preferred; the global store is consulted only when no session store
      // exists.
      if(options == null) {
         options = this.getVariableStore("GLOBAL");
      }

      if(options != null && options.hasOption(name)) {
         return options.getOption(name);
      } else {
         throw new SqlException(1, Messages3.format("The variable \'{0}\' cannot be found.", new Object[]{name}));
      }
   }

   protected Object executeNoOp(AccountStatement statement) {
      return new OkPacket();
   }

   private ServerOptions getVariableStore(String scope) {
      ServerOptions options = this.properties.getSessionOptions();
      // Any scope other than GLOBAL, including null, SESSION or "@", selects the session store.
      if(scope != null && scope.equalsIgnoreCase("GLOBAL")) {
         options = this.properties.getGlobalOptions();
      }

      return options;
   }

   private ResultColumn buildColumnInfo(AuthContext row, String alias, CharsetEntry charset) throws SqlException {
      try {
         String table = StringUtil.defaultIfNull((String)row.get("TableName"), "");
         String originalTable = table;
         String name = StringUtil.defaultIfNull((String)row.get("ColumnName"), "");
         String originalName = name;
         if(!StringUtil.isNullOrEmpty(alias)) {
            name = alias;
         }

         int length = StringUtil.parseIntOr((String)row.get("ColumnSize"), 0);
         int type = TypeMapper.codeFor(StringUtil.defaultIfNull((String)row.get("MySqlDataType"), ""));
         // character types are sized by the charset's maximum bytes per character
         if((type == 15 || type == 253 || type == 254) && charset != null) {
            length *= charset.getMaxLength();
         }

         int flags = 0;
         // Flag 1 marks a column that is not nullable; a missing or unparsable IsNullable counts
         // as not nullable.
         if(!StringUtil.parseBoolOr((String)row.get("IsNullable"), false)) {
            flags |= 1;
         }

         // These flags are added when the column is not a key, so the key test is inverted
         // relative to the name.
         if(!StringUtil.parseBoolOr((String)row.get("IsKey"), false)) {
            flags = flags | 2 | 4 | 512;
         }

         // The charset is dereferenced here without a check, so a null charset fails even though
         // the length scaling above tolerates it.
         return new ResultColumn(name, table, originalTable, name, originalName, charset.getId(), length, type, flags, 5);
      } catch (Exception e) {
         throw new SqlException(4, StringUtil.toMessage(e));
      }
   }

   private static void checkDatabaseSelected(String database) throws SqlException {
      if(StringUtil.isNullOrEmpty(database)) {
         throw new SqlException(2, Messages3.format("No database selected."));
      }
   }

   private static void checkTableExists(String table) throws SqlException {
      if(StringUtil.isNullOrEmpty(table)) {
         throw new SqlException(2, Messages3.format("The table \'{0}\' cannot be found.", new Object[]{table}));
      }
   }

   private RecordSet executeRawQuery(GraphQuery query, List<Param> params) throws SqlException {
      String database = this.properties.getDatabase();
      checkDatabaseSelected(database);
      AbstractConnection connection = this.session.lookupTable(database, this.properties.getUser());
      if(connection == null) {
         throw new SqlException(2, Messages3.format("The connection is not open."));
      } else {
         try {
            // Backend queries use the dialect from configuration, while procedure calls always use
            // MySQL.
            Query dialect = Query.forDialect((String)Config.instance.get(ConfigKey.Dialect));
            SenderOverrideFilter filter = new SenderOverrideFilter(connection.getCatalog(), connection.getSchema());
            GraphQuery target = query;
            // The statement text is rewritten only when the filter reports that the connection's
            // catalog or schema requires it.
            if(filter.needsRewrite(query)) {
               target = GraphQuery.of(dialect.rewrite(query.getStatement()));
            }

            StatementHandle handle = this.createExecutor(connection, 1, target.getText());
            handle.setMode(0);
            return handle.execute(params);
         } catch (Exception e) {
            throw new SqlException(2, CodecException.wrap(e));
         }
      }
   }

   private RecordSet executePreparedQuery(GraphQuery query) throws SqlException {
      ProcedureCall call = (ProcedureCall)query.getStatement();
      String database = this.properties.getDatabase();
      checkDatabaseSelected(database);
      AbstractConnection connection = this.session.lookupTable(database, this.properties.getUser());
      if(connection == null) {
         throw new SqlException(2, Messages3.format("The connection is not open."));
      } else {
         try {
            Query dialect = Query.forDialect("MySQL");
            SenderOverrideFilter filter = new SenderOverrideFilter(connection.getCatalog(), connection.getSchema());
            GraphQuery target = query;
            if(filter.needsRewrite(query)) {
               target = GraphQuery.of(dialect.rewrite(query.getStatement()));
            }

            // Kind 4 creates a handle for procedure calls; plain queries use kind 1.
            StatementHandle handle = this.createExecutor(connection, 4, target.getText());
            ServerOptions options = this.properties.getSessionOptions();

            for(Field field : call.getFields()) {
               String name = field.getName();
               Object value = field.getValue();
               // unset "@name" arguments take the session variable's value
               if(value == null && name.startsWith("@")) {
                  value = options.getOption(name.substring(1));
               }

               handle.getParams().add(new Param(name, value));
            }

            handle.setMode(0);
            return handle.execute(handle.getParams());
         } catch (Exception e) {
            throw new SqlException(2, CodecException.wrap(e));
         }
      }
   }

   private Vector buildInformationSchemaRows(String schema, String tableName, TableRefs<ColumnBase> columns, PatternFilter filter, TableRefs<Item> items, String database) throws SqlException {
      Vector rows = new Vector();

      try {
         if(tableName.equalsIgnoreCase("TABLES")) {
            if(schema.equalsIgnoreCase("INFORMATION_SCHEMA")) {
               String[] databases;
               // With no target database every configured database is listed; a null list makes
               // the loop below throw.
               if(StringUtil.isNullOrEmpty(database)) {
                  databases = this.properties.getDatabaseList();
               } else {
                  databases = new String[1];
                  databases[0] = database;
               }

               for(int i = 0; i < databases.length; ++i) {
                  // The override database is switched for each listed database before getTables
                  // runs, and it stays set to the last one after the loop ends.
                  this.properties.setOverrideDatabase(databases[i]);
                  // findColumn must find an entry for every database in the list; a null result
                  // ends the whole TABLES or VIEWS query with a wrapped exception.
                  this.properties.setSchema(this.session.findColumn(databases[i]).getDatabaseName());
                  Vector tables = this.getTables((String)null);

                  for(int j = 0; j < tables.size(); ++j) {
                     AuthContext info = buildTableInfo((AuthContext)tables.get(j), this.properties.getDatabase(), this.properties.getTimestamps());
                     AuthContext row = addExtraColumns(databases[i], info, columns);
                     if(FilterUtils.matchesFilter(filter, row, "TABLE_NAME")) {
                        rows.add(row);
                     }
                  }
               }

               // Duplicates are removed only after rows from every database are collected, so a
               // repeat across databases is dropped as well as one within a single database.
               removeDuplicateRows(rows, items);
               // After a cross-database listing the session's current database is left as
               // INFORMATION_SCHEMA, so later statements see that database rather than the one
               // selected before.
               this.properties.setDatabase("INFORMATION_SCHEMA");
            } else {
               Vector tables = this.getTables((String)null);

               for(int i = 0; i < tables.size(); ++i) {
                  AuthContext row = addExtraColumns(database, buildTableInfo((AuthContext)tables.get(i), this.properties.getDatabase(), this.properties.getTimestamps()), columns);
                  if(FilterUtils.matchesFilter(filter, row, "TABLE_NAME")) {
                     rows.add(row);
                  }
               }
            }
         } else if(tableName.equalsIgnoreCase("VIEWS")) {
            if(schema.equalsIgnoreCase("INFORMATION_SCHEMA")) {
               String[] databases;
               if(StringUtil.isNullOrEmpty(database)) {
                  databases = this.properties.getDatabaseList();
               } else {
                  databases = new String[1];
                  databases[0] = database;
               }

               for(int i = 0; i < databases.length; ++i) {
                  this.properties.setOverrideDatabase(databases[i]);
                  this.properties.setSchema(this.session.findColumn(databases[i]).getDatabaseName());
                  Vector views = this.getViews((String)null);

                  for(int j = 0; j < views.size(); ++j) {
                     AuthContext info = buildViewInfo((AuthContext)views.get(j), this.properties.getDatabase());
                     AuthContext row = addExtraColumns(databases[i], info, columns);
                     if(FilterUtils.matchesFilter(filter, row, "TABLE_NAME")) {
                        rows.add(row);
                     }
                  }
               }

               removeDuplicateRows(rows, items);
               this.properties.setDatabase("INFORMATION_SCHEMA");
            } else {
               Vector views = this.getViews((String)null);

               for(int i = 0; i < views.size(); ++i) {
                  AuthContext row = addExtraColumns(database, buildViewInfo((AuthContext)views.get(i), this.properties.getDatabase()), columns);
                  if(FilterUtils.matchesFilter(filter, row, "TABLE_NAME")) {
                     rows.add(row);
                  }
               }
            }
         } else if(tableName.equalsIgnoreCase("COLUMNS")) {
            Vector tables = this.getTables((String)null);
            Vector views = this.getViews((String)null);
            if(views != null && views.size() > 0) {
               tables.addAll(views);
            }

            for(int i = 0; i < tables.size(); ++i) {
               AuthContext table = (AuthContext)tables.get(i);

               String name;
               try {
                  name = StringUtil.defaultIfNull((String)table.get("TableName"), "");
               } catch (Exception e) {
                  // A failed name read passes null to getColumns, which rejects it as a missing
                  // table and ends the query.
                  name = null;
               }

               Vector tableColumns = this.getColumns(name);

               for(int j = 0; j < tableColumns.size(); ++j) {
                  AuthContext row = addExtraColumns(database, buildColumnMetadata((AuthContext)tableColumns.get(j), j, this.properties.getDatabase()), columns);
                  if(FilterUtils.matchesFilter(filter, row, "ColumnName")) {
                     rows.add(row);
                  }
               }
            }
         } else if(tableName.equalsIgnoreCase("STATISTICS")) {
            // Which tables STATISTICS covers is taken from the TABLE_NAME filter; without one
            // every table is scanned.
            String filterTable = FilterUtils.getFilterValue(filter, "TABLE_NAME", this);
            String filterSchema = FilterUtils.getFilterValue(filter, "TABLE_SCHEMA", this);
            // When TABLE_SCHEMA is not in the filter, the TABLE_SCHEM spelling is accepted
            // instead.
            if(TextChecks.isEmpty(filterSchema)) {
               filterSchema = FilterUtils.getFilterValue(filter, "TABLE_SCHEM", this);
            }

            String[] tableNames;
            if(TextChecks.isEmpty(filterTable)) {
               Vector tables = this.getTables((String)null);
               tableNames = new String[tables.size()];

               for(int i = 0; i < tables.size(); ++i) {
                  tableNames[i] = ((AuthContext)tables.get(i)).get("TableName");
               }
            } else {
               tableNames = new String[]{filterTable};
            }

            for(int i = 0; i < tableNames.length; ++i) {
               Vector tableColumns = this.getColumns(tableNames[i]);
               Vector indexes = this.getIndexes(tableNames[i]);
               int keyCount = 0;

               for(int j = 0; j < tableColumns.size(); ++j) {
                  AuthContext column = (AuthContext)tableColumns.get(j);
                  if(StringUtil.parseBoolOr((String)column.get("IsKey"), false)) {
                     // The key count increases for each key column, giving 1, 2, 3 … as the
                     // sequence for keys without a matching index.
                     ++keyCount;
                     AuthContext row = new AuthContext();
                     row.put("TABLE_CATALOG", "def");
                     row.put("TABLE_CAT", "def");
                     row.put("TABLE_SCHEMA", filterSchema);
                     row.put("TABLE_SCHEM", filterSchema);
                     row.put("TABLE_NAME", column.get("TableName"));
                     String columnName = (String)column.get("ColumnName");
                     row.put("COLUMN_NAME", columnName);
                     boolean indexed = false;
                     if(indexes != null && indexes.size() > 0) {
                        for(int k = 0; k < indexes.size(); ++k) {
                           AuthContext index = (AuthContext)indexes.get(k);
                           // The first index entry naming the column supplies its index name and
                           // sequence; later matches are ignored.
                           if(columnName.equalsIgnoreCase((String)index.get("column_name"))) {
                              row.put("INDEX_NAME", (String)index.get("key_name"));
                              row.put("PK_NAME", (String)index.get("key_name"));
                              row.put("SEQ_IN_INDEX", (String)index.get("seq_in_index"));
                              row.put("ORDINAL_POSITION", (String)index.get("seq_in_index"));
                              row.put("KEY_SEQ", (String)index.get("seq_in_index"));
                              indexed = true;
                              break;
                           }
                        }
                     }

                     if(!indexed) {
                        row.put("SEQ_IN_INDEX", "" + keyCount);
                        row.put("ORDINAL_POSITION", "" + keyCount);
                        row.put("KEY_SEQ", "" + keyCount);
                        row.put("INDEX_NAME", "PRIMARY");
                        row.put("PK_NAME", "PRIMARY");
                     }

                     rows.add(row);
                  }
               }
            }
         } else if(tableName.equalsIgnoreCase("SCHEMATA")) {
            String[] databases = this.properties.getDatabaseList();
            // Every schema row reports the charset with id 33 as its default; a lookup returning
            // null makes the query fail.
            CharsetEntry charset = CharsetEntry.findCharsetById(33);

            for(int i = 0; i < databases.length; ++i) {
               AuthContext row = new AuthContext();
               row.put("CATALOG_NAME", "def");
               row.put("SCHEMA_NAME", databases[i]);
               row.put("DEFAULT_CHARACTER_SET_NAME", charset.getCharsetName());
               row.put("DEFAULT_COLLATION_NAME", charset.getDefaultCollation());
               if(FilterUtils.matchesFilter(filter, row, "SCHEMA_NAME")) {
                  rows.add(row);
               }
            }
         }

         return rows;
      } catch (Exception e) {
         throw new SqlException(1, CodecException.wrap(e));
      }
   }

   protected StatementHandle createExecutor(AbstractConnection connection, int kind, String sql) throws SqlException {
      try {
         // The factory is created lazily on first use and reused afterwards; this is not
         // synchronized.
         if(this.statementFactory == null) {
            this.statementFactory = new StatementFactory();
         }

         return this.statementFactory.create(connection, kind, sql);
      } catch (Exception e) {
         throw new SqlException(1, CodecException.wrap(e));
      }
   }

   private static ResultColumn[] buildColumnDefinitions(String tableName, TableRefs<ColumnBase> columns, CharsetEntry charset) throws SqlException {
      ResultColumn[] tableColumns = SchemaColumns.tableColumns(tableName);
      // Only tables that SchemaColumns knows can be selected from INFORMATION_SCHEMA; others are
      // reported as not found.
      if(tableColumns == null) {
         throw new SqlException(2, Messages3.format("The table \'{0}\' cannot be found.", new Object[]{tableName}));
      } else {
         ResultColumn[] result = new ResultColumn[columns.size()];

         for(int i = 0; i < columns.size(); ++i) {
            ColumnBase column = columns.get(i);
            ResultColumn definition;
            if(column instanceof ComputedColumn) {
               // Computed columns get a fixed string column definition using the alias for both
               // name slots.
               definition = new ResultColumn(column.getAlias(), "", "", column.getAlias(), "", 83, 15, 253, 1, 0);
            } else {
               String columnName = column.getColumnName();
               definition = findColumn(tableColumns, columnName);
               // A found column selected under a different alias is copied with that alias so the
               // client sees the requested header.
               if(definition != null && columnName != null && !columnName.equals(column.getAlias())) {
                  definition = ResultColumn.withAlias(definition, column.getAlias(), column.getAlias());
               } else if(null == definition && column.getSourceRef() != null && column.isSelected()) {
                  // referenced-key columns borrow their definition from the COLUMNS table
                  String referenced = "";
                  if(StringUtil.equalsIgnoreCaseSafe("REFERENCED_TABLE_SCHEMA", column.getColumnName())) {
                     referenced = "TABLE_SCHEMA";
                  } else if(StringUtil.equalsIgnoreCaseSafe("REFERENCED_TABLE_NAME", column.getColumnName())) {
                     referenced = "TABLE_NAME";
                  } else if(StringUtil.equalsIgnoreCaseSafe("REFERENCED_COLUMN_NAME", column.getColumnName())) {
                     referenced = "COLUMN_NAME";
                  }

                  if(!StringUtil.isNullOrEmpty(referenced)) {
                     ResultColumn source = findColumn(SchemaColumns.tableColumns("COLUMNS"), referenced);
                     if(source != null) {
                        definition = ResultColumn.withAlias(source, column.getAlias(), column.getAlias());
                     }
                  }
               }
            }

            // Every selected column must resolve to a definition, or the whole query fails naming
            // the column and table.
            if(definition == null) {
               throw new SqlException(2, Messages3.format("The column \'{0}\' cannot be found in table \'{1}\'.", new Object[]{column.getColumnName(), tableName}));
            }

            // Each definition is copied so later changes to the result cannot alter the shared
            // table definitions.
            result[i] = ResultColumn.copyOf(definition);
         }

         return result;
      }
   }

   private static ResultColumn findColumn(ResultColumn[] columns, String name) {
      for(int i = 0; i < columns.length; ++i) {
         ResultColumn column = columns[i];
         // The name is dereferenced first, so a null column name throws here instead of matching
         // nothing.
         if(name.equalsIgnoreCase(column.getColumnName())) {
            return column;
         }
      }

      return null;
   }

   private static ResultColumn[] buildColumnsFromResult(RecordSet result, CharsetEntry charset) throws SqlException {
      try {
         ColumnInfo[] infos = result.getColumns();
         int count = infos.length;
         ResultColumn[] columns = new ResultColumn[count];

         for(int i = 0; i < count; ++i) {
            String name = infos[i].getName();
            int type = TypeMapper.codeFor(infos[i].getTypeName());
            String table = infos[i].getTable();
            int length = infos[i].getLength();
            int decimals = infos[i].getDecimals();
            boolean nullable = infos[i].isNullable();
            boolean primaryKey = infos[i].isPrimaryKey();
            boolean autoIncrement = infos[i].isAutoIncrement();
            // Unique is taken to be the same as primary key, so flag 4 is set exactly when flag 2
            // is.
            boolean unique = primaryKey;
            // Flags are combined bitwise: a non-null auto-increment primary key gets 1 | 2 | 4 |
            // 512 = 519.
            int flags = 0;
            if(!nullable) {
               flags |= 1;
            }

            if(primaryKey) {
               flags |= 2;
            }

            if(autoIncrement) {
               flags |= 512;
            }

            if(unique) {
               flags |= 4;
            }

            // The column is shown under its label (its alias, if any) and keeps its own name as
            // the original name.
            columns[i] = new ResultColumn(infos[i].getLabel(), table, table, name, name, charset.getId(), length, type, flags, decimals);
         }

         return columns;
      } catch (Exception e) {
         throw new SqlException(2, CodecException.wrap(e));
      }
   }

   private static Vector readRows(ResultColumn[] columns, RecordSet result, CharsetEntry charset) throws SqlException {
      Vector rows = new Vector();

      try {
         while(result.next()) {
            AuthContext row = new AuthContext();

            for(int i = 0; i < columns.length; ++i) {
               ResultColumn column = columns[i];
               String name = column.getName();
               int type = column.getType();
               String value;
               switch(type) {
               case 7:
               case 10:
               case 11:
               case 12:
                  // Types 7, 10, 11 and 12 are read as temporal values and reformatted to
                  // "yyyy-MM-dd HH:mm:ss"; everything else is fetched as a string.
                  value = formatTimestamp(result.getTemporal(i));
                  break;
               default:
                  // The second argument asks the record set for the value as a string, and the
                  // result is cast to String.
                  value = (String)result.getValue(i, 12);
               }

               row.put(name, value);
            }

            rows.add(row);
         }

         return rows;
      } catch (Exception e) {
         throw new SqlException(2, CodecException.wrap(e));
      }
   }

   private static String formatTimestamp(Object value) throws PropertyException {
      if(value instanceof DateFormatter) {
         return ((DateFormatter)value).format("yyyy-MM-dd HH:mm:ss");
      } else {
         try {
            // Values that are not already formatter objects are parsed from their text form; a
            // null value fails here with a runtime exception.
            DateFormatter parsed = DateFormatter.parse(value.toString());
            return parsed.format("yyyy-MM-dd HH:mm:ss");
         } catch (Exception e) {
            // The failure is rethrown unchecked, so it reaches the caller's catch-all and becomes
            // a wrapped SqlException there.
            throw new ServiceRuntimeException(CodecException.wrap(e));
         }
      }
   }

   private static AuthContext buildTableInfo(AuthContext table, String defaultSchema, TableTimestamps timestamps) throws PropertyException {
      AuthContext row = new AuthContext();
      row.put("TABLE_CATALOG", "def");
      String schema;
      try {
         schema = StringUtil.defaultIfNull((String)table.get("SchemaName"), "");
      } catch (Exception e) {
         schema = "";
      }

      if("".equals(schema)) {
         schema = defaultSchema;
      }

      row.put("TABLE_SCHEMA", schema);
      row.put("TABLE_NAME", StringUtil.defaultIfNull((String)table.get("TableName"), ""));
      row.put("TABLE_TYPE", "BASE TABLE");
      row.put("ENGINE", "MEMORY");
      row.put("VERSION", "10");
      row.put("ROW_FORMAT", "Fixed");
      row.put("TABLE_ROWS", "0");
      row.put("AVG_ROW_LENGTH", "4096");
      row.put("DATA_LENGTH", "0");
      row.put("MAX_DATA_LENGTH", "16384");
      row.put("INDEX_LENGTH", "0");
      row.put("DATA_FREE", "0");
      row.put("CREATE_TIME", timestamps.getCreateTime());
      row.put("TABLE_COLLATION", "utf8_general_ci");
      row.put("CREATE_OPTIONS", "");
      row.put("TABLE_COMMENT", "");
      return row;
   }

   private static AuthContext buildViewInfo(AuthContext view, String defaultSchema) throws PropertyException {
      AuthContext row = new AuthContext();
      row.put("TABLE_CATALOG", "def");
      String schema = StringUtil.defaultIfNull((String)view.get("SchemaName"), "");
      if("".equals(schema)) {
         schema = defaultSchema;
      }

      row.put("TABLE_SCHEMA", schema);
      row.put("TABLE_NAME", StringUtil.defaultIfNull((String)view.get("TableName"), ""));
      row.put("TABLE_TYPE", "VIEW");
      row.put("VIEW_DEFINITION", "");
      row.put("CHECK_OPTION", "NONE");
      row.put("IS_UPDATABLE", "NO");
      row.put("DEFINER", "");
      row.put("SECURITY_TYPE", "");
      row.put("CHARACTER_SET_CLIENT", "utf8");
      row.put("COLLATION_CONNECTION", "utf8_general_ci");
      return row;
   }

   private static AuthContext addExtraColumns(String schema, AuthContext row, TableRefs<ColumnBase> columns) throws Exception {
      // TABLE_SCHEMA is overwritten with the given schema, replacing the value set while the row
      // was built.
      row.put("TABLE_SCHEMA", schema);

      for(int i = 0; columns != null && i < columns.size(); ++i) {
         ColumnBase column = columns.get(i);
         if(column instanceof ComputedColumn && !StringUtil.isNullOrEmpty(column.getAlias())) {
            ComputedColumn computed = (ComputedColumn)column;
            // Computed columns are evaluated with no input, so only constant expressions produce
            // meaningful values.
            row.put(column.getAlias(), computed.getExpression().evaluate((String)null));
         } else if(column.isSelected()) {
            // Selected columns are copied under their alias from the row's existing value, so the
            // base row must already hold that column name.
            row.put(column.getAlias(), row.get(column.getColumnName()));
         }
      }

      return row;
   }

   private static AuthContext buildColumnMetadata(AuthContext column, int index, String schema) throws PropertyException {
      AuthContext row = new AuthContext();
      row.put("TABLE_CATALOG", "def");
      row.put("TABLE_SCHEMA", schema);
      row.put("TABLE_NAME", StringUtil.defaultIfNull((String)column.get("TableName"), ""));
      row.put("COLUMN_NAME", StringUtil.defaultIfNull((String)column.get("ColumnName"), ""));
      // Ordinal positions are one-based: the first column in the list (index 0) is position 1.
      row.put("ORDINAL_POSITION", "" + (index + 1));
      if(StringUtil.parseBoolOr((String)column.get("IsNullable"), false)) {
         row.put("IS_NULLABLE", "YES");
      } else {
         row.put("IS_NULLABLE", "NO");
      }

      int dataType = StringUtil.parseIntOr((String)column.get("DataType"), 0);
      int[] precisionScale = new int[2];
      String typeName = TypeMapper.nameFor(dataType, precisionScale);
      row.put("DATA_TYPE", typeName);
      int size = StringUtil.parseIntOr((String)column.get("ColumnSize"), 0);
      row.put("CHARACTER_MAXIMUM_LENGTH", "" + size);
      row.put("CHARACTER_OCTET_LENGTH", "" + size);
      // A value of -1 from the type mapper means the type has no precision or scale, and the entry
      // is left out.
      if(precisionScale[0] != -1) {
         row.put("NUMERIC_PRECISION", "" + precisionScale[0]);
      }

      if(precisionScale[1] != -1) {
         row.put("NUMERIC_SCALE", "" + precisionScale[1]);
      }

      row.put("CHARACTER_SET_NAME", "utf8");
      row.put("COLLATION_NAME", "utf8_general_ci");
      row.put("COLUMN_TYPE", TypeMapper.columnTypeFor(dataType, size, Boolean.valueOf(false)));
      if(StringUtil.parseBoolOr((String)column.get("IsKey"), false)) {
         row.put("COLUMN_KEY", "PRI");
      } else {
         row.put("COLUMN_KEY", "");
      }

      row.put("EXTRA", "");
      row.put("PRIVILEGES", "");
      row.put("COLUMN_COMMENT", "");
      return row;
   }

   // Drops every row whose values for the given items repeat those of an earlier row.
   private static void removeDuplicateRows(Vector rows, TableRefs<Item> items) throws PropertyException {
      // With no items there is no key to compare, so every row is kept.
      if(items.size() != 0) {
         // Keys are compared linearly against every kept key, so the cost grows with the square of
         // the row count.
         Vector seen = new Vector();

         for(int i = 0; i < rows.size(); ++i) {
            AuthContext row = (AuthContext)rows.get(i);
            String[] key = new String[items.size()];

            for(int j = 0; j < items.size(); ++j) {
               ColumnBase column = (ColumnBase)items.get(j);
               key[j] = (String)row.get(column.getColumnName());
            }

            boolean duplicate = false;

            for(int j = 0; j < seen.size(); ++j) {
               String[] previous = (String[])seen.get(j);
               boolean same = true;

               for(int k = 0; k < previous.length; ++k) {
                  // A null value in an earlier row's key makes this comparison throw; a null in
                  // the current row's key simply counts as different.
                  if(!previous[k].equals(key[k])) {
                     same = false;
                     break;
                  }
               }

               if(same) {
                  duplicate = true;
                  break;
               }
            }

            if(duplicate) {
               // Step the index back after removing so the row shifted into slot i is examined
               // next; without it every row right after a removed duplicate would be skipped.
               rows.removeElementAt(i--);
            } else {
               seen.add(key);
            }
         }

      }
   }
}
