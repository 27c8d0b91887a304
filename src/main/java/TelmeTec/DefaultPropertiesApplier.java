/*
 * Collects static helpers used around query execution: encoding and parsing connection strings,
 * copying connection settings into the auth property set, substituting parameter values into SQL
 * text, binding procedure parameters to a query's parameter fields, naming expression columns,
 * mapping type names to value and Java types, and looking up column and table metadata through the
 * connection kept in a context. The methods keep no shared mutable state; the only shared values
 * are the vendor constant and the compiled pattern that decides when a connection value needs
 * quoting. Parameter lookups by name or by position back both resolveParameters and
 * bindStatementParameters.
 */
package TelmeTec;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

public class DefaultPropertiesApplier {    
    public static final String VENDOR_NAME = "Acme";

    /**
     * Matches a whole value made only of characters other than double quote, single quote, '=',
     * ';', whitespace and control characters; such values are written to a connection string
     * unquoted.
     */
    private static Pattern SAFE_VALUE_PATTERN = Pattern.compile("^[^\"'=;\\s\\p{Cc}]*$");

    public static boolean parseBoolean(String value) {
        // Starts false, so null, empty and unrecognized text all yield false; only 1, y, yes and
        // true, trimmed and in any case, yield true.
        boolean ret = false;
        if (value != null && value.length() > 0) {
            value = value.trim().toLowerCase();
            if (value.equals("1") || value.equals("y") || value.equals("yes") || value.equals("true")) {
                ret = true;
            } else if (value.equals("0") || value.equals("n") || value.equals("no") || value.equals("false")) {
                ret = false;
            }
        }
        return ret;
    }

    /** Append a connection property to a connection string, escaping attributes */
    public static void appendConnectionProperty(StringBuilder sb, String name, String curValue) {
      // A separator is added only between entries: an empty builder, or one already ending in ';',
      // gets none.
      if (sb.length() > 0) {
        if (sb.charAt(sb.length()-1) != ';') {
          sb.append(";");
        }
      }
      // Doubling '=' keeps a key such as a=b from being split at its own '='; it is written as
      // a==b.
      sb.append(name.replaceAll("=", "==")); // escape equal signs by doubling them
      sb.append("=");
      // A null value leaves the entry as name= with nothing after it.
      if (curValue != null) {
        if (!SAFE_VALUE_PATTERN.matcher(curValue).find()) {
          // A value with a double quote and no single quote is wrapped in single quotes unchanged,
          // e.g. say "hi" becomes 'say "hi"'. Every other unsafe value is wrapped in double quotes
          // with inner double quotes doubled, e.g. it's x becomes "it's x".
          if (curValue.indexOf('"') > -1 && curValue.indexOf('\'') == -1) {
            sb.append('\'');
            sb.append(curValue);
            sb.append('\'');
          } else {
            sb.append('"');
            sb.append(curValue.replaceAll("\"", "\"\""));
            sb.append('"');
          }
        } else {
          sb.append(curValue);
        }
      }
    }

    /** Parse a connection string, and handle escaped equal signs */
    public static Hashtable parseConnectionString(String url) throws Exception {
      Hashtable props = new Hashtable();
      
      ConnectionStringParser parser = new ConnectionStringParser(url);
      ConnectionStringEntry cep;
      // Reads entries until the parser returns null; entries without a key are skipped.
      while((cep = parser.next()) != null) {
        if (cep.key == null) {  
          continue;  
        }
        // For duplicate keys the first occurrence wins, so A=1;A=2 keeps 1. A null value is stored
        // as an empty string because Hashtable rejects null values.
        if (!props.containsKey(cep.key)) { // only use the first value for a given key
          props.put(cep.key, cep.value != null ? cep.value : "");          
        }        
      }
      
      return props;
    }

    public static void populateConnectionProperties(AuthContext authProps, PropertyHolder connectionString) throws ProviderException{
      // Each setting is copied only when present and non-empty, often under a different key name;
      // absent settings leave authProps untouched.
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("SSLCert"))) {
        authProps.setProperty("SSLCert", connectionString.getProperty("SSLCert"));
      }
      // SSLServerCert writes to the same SSLCert key after SSLCert does, so when both are set the
      // SSLServerCert value is the one kept.
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("SSLServerCert"))) {
        authProps.setProperty("SSLCert", connectionString.getProperty("SSLServerCert"));
      }
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("Logfile"))) {
      	authProps.setProperty("Logfile", connectionString.getProperty("Logfile"));
      }
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("Verbosity"))) {
        authProps.setProperty("Verbosity", connectionString.getProperty("Verbosity"));
      }
      
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("FirewallServer"))) {
        authProps.setProperty("firewall_server", connectionString.getProperty("FirewallServer"));
      }
      String tFirewallType = connectionString.getProperty("FirewallType");
      // A type of NONE, in any case, is not copied; other types are stored upper-cased.
      if (!StringUtil.isNullOrEmpty(tFirewallType) && !tFirewallType.toUpperCase().equals("NONE")) {
        authProps.setProperty("firewall_type", tFirewallType.toUpperCase());
      }
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("FirewallUser"))) {
        authProps.setProperty("firewall_user", connectionString.getProperty("FirewallUser"));
      }
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("FirewallPassword"))) {
        authProps.setProperty("firewall_password", connectionString.getProperty("FirewallPassword"));
      }
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("FirewallPort"))) {
        authProps.setProperty("firewall_port", connectionString.getProperty("FirewallPort"));
      }
      
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("ProxyAutoDetect"))) {
        authProps.setProperty("proxy_auto", connectionString.getProperty("ProxyAutoDetect").toUpperCase());
      }
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("ProxyAuthScheme"))) {
        authProps.setProperty("proxy_authscheme", connectionString.getProperty("ProxyAuthScheme").toUpperCase());
      }
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("ProxySSLType"))) {
        authProps.setProperty("proxy_ssltype", connectionString.getProperty("ProxySSLType"));
      }
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("ProxyServer"))) {
        authProps.setProperty("proxy_server", connectionString.getProperty("ProxyServer"));
      }
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("ProxyUser"))) {
        authProps.setProperty("proxy_user", connectionString.getProperty("ProxyUser"));
      }
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("ProxyPassword"))) {
        authProps.setProperty("proxy_password", connectionString.getProperty("ProxyPassword"));
      }
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("ProxyPort"))) {
        authProps.setProperty("proxy_port", connectionString.getProperty("ProxyPort"));
      }
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("Timeout"))) {
        authProps.setProperty("timeout", connectionString.getProperty("Timeout"));
      }
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("HTTPTestFile"))) {
        authProps.setProperty("__httptestfile", connectionString.getProperty("HTTPTestFile"));
      }    
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("UseHTTPLight"))) {
        authProps.setProperty("UsePlatformHTTP", connectionString.getProperty("UseHTTPLight"));
      }    
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("UseManagedSecurityAPI"))) {
        authProps.setProperty("usemanagedsecurityapi", connectionString.getProperty("UseManagedSecurityAPI"));
      }    
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("UseHTTPKeepAlive"))) {
        authProps.setProperty("usehttpkeepalive", connectionString.getProperty("UseHTTPKeepAlive"));
      }    
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("RecordToFile"))) {
        authProps.setProperty("recordtofile", connectionString.getProperty("RecordToFile"));
      }    
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("OAuthTokenLeaseTime"))) {
        authProps.setProperty("OAuthTokenLeaseTime", connectionString.getProperty("OAuthTokenLeaseTime"));
      }   
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("SSLClientCertType"))) {
        authProps.setProperty("SSLClientCertType", connectionString.getProperty("SSLClientCertType"));
      }
    
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("SSLClientCert"))) {
        authProps.setProperty("SSLClientCert", connectionString.getProperty("SSLClientCert"));
      }
      
      if (!StringUtil.isNullOrEmpty(connectionString.getProperty("SSLClientCertPassword"))) {
        authProps.setProperty("SSLClientCertPassword", connectionString.getProperty("SSLClientCertPassword"));
      }
      
      if (! StringUtil.isNullOrEmpty(connectionString.getProperty("SSLClientCertSubject"))) {
        authProps.setProperty("SSLClientCertSubject", connectionString.getProperty("SSLClientCertSubject"));
      }    
      if (! StringUtil.isNullOrEmpty(connectionString.getProperty("SupportEnhancedSQL"))) {
        authProps.setProperty("SupportEnhancedSQL", connectionString.getProperty("SupportEnhancedSQL"));
      }

      // handle internal configurations
      for (String key : connectionString.getKeys()) {
        if (key.startsWith("intconfig")) {
          String intConfigName = key.substring("IntConfig".length());
          String intConfigValue = connectionString.getProperty(key);
          if (!StringUtil.isNullOrEmpty(intConfigName) && !StringUtil.isNullOrEmpty(intConfigValue))
            authProps.setProperty("internalconfig#", intConfigName + "=" + intConfigValue);
          else
            throw new ProviderException("Connection Exception", "Internal config name and value cannot be empty.");
        }
      }

   }   

    /** If needed, quote the value for placement in a connection string (handles '=' and ';') */
    public static String quoteValue(String value) {      
      // Only non-empty values containing '=' or ';' are quoted; all others, including null, are
      // returned as given. Quoting wraps the value in double quotes and doubles inner ones, e.g.
      // a;b"c becomes "a;b""c".
      if (value != null && value.length() > 0 && (value.indexOf('=') > -1 || value.indexOf(';') > -1)) {
        StringBuilder sb = new StringBuilder();
        sb.append('"');
        sb.append(value.replaceAll("\"", "\"\""));
        sb.append('"');
        value = sb.toString();        
      }
      return value;
    }
    
   static Item findNodeWithValue(RootItem rootItem, String value) throws Exception {
      if (rootItem == null) {
        return null;
      }
      // Walks the expression tree breadth-first, so a matching comparison nearer the root wins
      // over a deeper one, and at the same depth a left branch wins over a right one.
      Vector queue = new Vector();
      queue.add(rootItem);
      while (queue.size() > 0) {
        Item cur = (Item) queue.remove(0);
        if (cur instanceof ComparisonExpression) {
          ComparisonExpression expr = (ComparisonExpression) cur;
          // Returns the right operand of the first comparison whose left operand is a column
          // reference matching value; comparisons are leaves and are not searched further.
          if (expr.getLeft() instanceof ColumnReference && ((ColumnBase) expr.getLeft()).matchesName(value)) {
            return expr.getRight();
          }
        } 
        else {
          // Every node that is not a comparison is taken to be a logical expression, whose two
          // children are queued.
          LogicalExpression expr = (LogicalExpression) cur;
          queue.add(expr.getLeft());
          queue.add(expr.getRight());
        }
      }
      return null;
    }

   public static void bindStatementParameters(GraphQuery fromTable, List<Param> procParams, String[] boundValues)
       throws Exception {
     // With no query, no source or no parameter fields there is nothing to bind, and the method
     // returns quietly.
     if (fromTable == null || fromTable.getSource() == null) {
       return;
     }
     
     TableRefs proxyRows = fromTable.getSource().getParameterFields();
     if (proxyRows == null) {
       return;
     }

     // Without positional or ordinal markers, each field is bound to the parameter carrying its
     // own name; otherwise fields are bound in iteration order to procParams 0, 1, 2 and so on.
     if (fromTable.getPositionalMarkers() == null && fromTable.getOrdinalMarkers() == null) {
       Iterator i = proxyRows.iterator();
       while (i.hasNext()) {
         Field paramField = (Field) i.next();
         Param param = findParameterByName(procParams, paramField.getName());
         // A field with no matching parameter stops binding with an error; fields bound before it
         // keep their values.
         if (param == null) {
           throw new ProviderException("AcmeStatement", ErrorFactory.format("Unable to bind the parameter: {0}.", paramField.getName()));
         }
         Result lit = new Result(param.getType(), param.getValue(), boundValues);
         paramField.setValue(lit);
       }
     } else {
       Iterator i = proxyRows.iterator();
       int index = 0;
       while (i.hasNext()) {
         Field paramField = (Field) i.next();
         // The index counts fields, not matches, so the third field always takes the third
         // parameter; running out of parameters raises the same error as a missing name.
         Param param = findParameterByIndex(procParams, index);
         if (param == null) {
           throw new ProviderException("AcmeStatement", ErrorFactory.format("Unable to bind the parameter: {0}.", paramField.getName()));
         }
         Result lit = new Result(param.getType(), param.getValue(), boundValues);
         paramField.setValue(lit);
         index++;
       }
     }
   }    

  public static long getCount(RecordSet fromTable) {
    // A counted record set reports its total count instead of its row count.
    if (fromTable instanceof CountedRecordSet) {
      CountedRecordSet table = (CountedRecordSet)fromTable;
      return table.getTotalCount();
    }
    else {
      return fromTable.getRowCount();
    }
  }

  public static void logQueryProgress(AbstractConnection connection, GraphQuery query, int queryPlanNumber, FetchState nextPageToken, long rsbId, long pageStart, long count, long queryStart) {

    StringBuilder sb = new StringBuilder();    
    // A non-negative rsbId is added into count before either message is built, e.g. rsbId 50 and
    // count 20 give count 70.
    if (rsbId > -1) {
      count += rsbId;
    }    
    
    // The page line, logged at level 2, appears while a next-page token exists or while rsbId is
    // below the adjusted count. For example, rsbId 5 with count 0 becomes count 5, and 5 < 5
    // fails, so without a token no page line is written.
    if (nextPageToken != null || rsbId < count) {
      sb.append(Messages2.format("Page successful: {0} results ({1} ms).", rsbId, (System.currentTimeMillis() - pageStart)));
      if (nextPageToken != null) {
        sb.append(Messages2.format("NextPage: [{0}]. ", nextPageToken.getNextLink()));
      }
      connection.logMessage(sb.toString(), 2);
      
      // Clears the builder so the page text does not repeat in the summary.
      sb.setLength(0);
    }
    // The level 1 summary is written only when no next-page token is left; it reports count when
    // the query has results and only the elapsed time otherwise.
    if (nextPageToken == null) {
      sb.append(Messages2.format("Executed query: [{0}].", query.getQueryText()));
      if (CommandBehavior.isSchemaOnly(queryPlanNumber)) {
        sb.append(Messages2.format(" Mode: [Schema Only]."));
      }      
      if (query.getResults() != null) {
        sb.append(Messages2.format("Success: {0} results ({1} ms).", (count), (System.currentTimeMillis() - queryStart)));
      } 
      else {
        sb.append(Messages2.format("Success: ({0} ms).", (System.currentTimeMillis() - queryStart)));
      }
      
      connection.logMessage(sb.toString(), 1);
    }
  }

  public static Param findParameterByName(List<Param> params, String name) {
     for (int i = 0; i < params.size(); i++) {
       Param param = (Param) params.get(i);
       // A leading @ is dropped from both the lookup name and each parameter name before
       // StringUtil.namesMatch compares them, so @id and id match. The first match in list order
       // is returned, or null if none.
       String lookupName = name.startsWith("@") ? name.substring(1) : name;
       String paramName = param.getName();
       if (paramName != null && paramName.startsWith("@")) {
         paramName = paramName.substring(1);
       }
       if (StringUtil.namesMatch(lookupName, paramName)) {
         return param;
       }
     }
     return null;
   }

   public static Param findParameterByIndex(List<Param> params, int index) {
     Param param = null;
     // Returns null for a null list or for an index past the end.
     if (params != null && index < params.size()) {
       param = (Param) params.get(index);
     }
     return param;
   }

   public static boolean containsMatchingName(String mergeColumn, List<String> columns) {
      // Null input on either side counts as no match.
      if (mergeColumn == null || columns == null) {
        return false;
      }
      for (String name : columns) {
        if (StringUtil.namesMatch(name, mergeColumn)) {
          return true;
        }
      }
      return false;
    }

   public static String checksumString(String value) {
     String checksum = "";
     long sum = 0;
     // Adds up the char codes, e.g. "abc" gives 97+98+99 = 294, returned as "294".
     for (int i = 0; i < value.length(); i++) {
       sum += value.charAt(i);
     }
     checksum = sum + "";
     return checksum;
   }

   public static String buildExpressionName(MetadataColumn expr) {
     StringBuffer sb = new StringBuffer();
     appendExpressionName(expr, sb);
     String exprName = sb.toString();
     // Names longer than 15 characters are replaced by rsbexpr plus the char-code sum of the full
     // name, so a name whose codes sum to 1800 becomes rsbexpr1800.
     if (exprName.length() > 15) {
       exprName = "rsbexpr" + checksumString(exprName);
     }
     return exprName;
   }
   
   private static void appendExpressionName(MetadataColumn expr, StringBuffer sb) {
     // Underscores join the parts, and nested expressions recurse into the same buffer, so
     // expression f over expression g over column x gives f_g_x.
     if (sb.length() > 0) {
       sb.append("_");
     }
     sb.append(expr.getName());
     for (Item curCol : expr.getChildren()) {
       // Wildcard children add nothing; column children add their name, and other children add
       // their value as text.
       if (curCol instanceof MetadataColumn) {
         appendExpressionName((MetadataColumn) curCol, sb);
       } else if (!(curCol instanceof WildcardItem)) {
         String colName = "";
         if (curCol instanceof ColumnBase) {
           colName = ((ColumnBase) curCol).getName();
         } else {
           // A value that cannot be read leaves colName empty before it goes through
           // toSafeIdentifier.
           try {
             colName = curCol.getValue().asString("");
           } catch (Exception eat) {
             // do nothing
           }
         }
         colName = toSafeIdentifier(colName);
         sb.append("_" + colName);
       }
     }
   }

   private static String toSafeIdentifier(String name) {
     return StringUtil.toIdentifier(name);
   }     
   
  /**
     * Whether the value is a number.
     */
    public static boolean isNumber(Object Value) {
      return (Value instanceof java.lang.Number);
    }

    public static int toInteger(String value) throws ProviderException {
      int result = 0;
      // Any parse failure, including null or text such as 12a, becomes a ProviderException naming
      // the rejected value.
      try {
        result = Integer.parseInt(value);
      }
      catch (Exception e) {
        throw new ProviderException("rsb:parseint", "Not a valid integer [" + value + "].");        
      }
      return result;
    }

    public static long toLong(String value) throws ProviderException {
      long result = 0;
      // Works like toInteger over the long range, with the same error code and message.
      try {
        result = Long.parseLong(value);
      }
      catch (Exception e) {
        throw new ProviderException("rsb:parseint", "Not a valid integer [" + value + "].");        
      }
      return result;
    }   
    
    public static String getDefaultDataDirectory() {
      String os = System.getProperty("os.name");    
      // Windows is detected by WIN anywhere in os.name, in any case; every other system, including
      // one where os.name is missing, gets the Library/Application Support folder under user.home.
      boolean isWindows = (os != null && os.toUpperCase().contains("WIN"));
      if (isWindows) {
        // The vendor and product folders are appended to the base with the platform separator.
        return StringUtil.combinePath(System.getenv("AppData"), "Acme" + File.separator +  "Office365 Data Provider");
      }
      else {
        return StringUtil.combinePath(System.getProperty("user.home") + "/Library/Application Support", "Acme" + File.separator +  "Office365 Data Provider");      
      }
    }        

    public static String getAppDataBase() {
      String os = System.getProperty("os.name");    
      boolean isWindows = (os != null && os.toUpperCase().contains("WIN"));
      if (isWindows) {
        return System.getenv("AppData");
      }
      else {
        return System.getProperty("user.home") + "/Library/Application Support";      
      }      
    }    
    
    // parameter value type conversions

    public static Type toDataType(String type) {
      // Null maps to NULL; names are compared lower-cased, so INT and Int count as int.
      if (type == null)
        return Type.NULL;
  
      type = type.toLowerCase();
      if (type.equals("int") 
          || type.equals("xs:int") 
          || type.equals("integer") 
          || type.equals("xs:integer")
          || type.equals("int32")) {
        return Type.NUMBER;
      }
      else if (type.equals("decimal") || type.equals("xs:decimal")) {
        return Type.NUMBER;
      } 
      else if (type.equals("time") || type.equals("xs:time")) {
        return Type.DATETIME;
      }
      else if (type.equals("long") || type.equals("xs:long")) {
        return Type.NUMBER;
      }    
      else if (type.equals("boolean") || type.equals("xs:boolean")) {
        return Type.BOOLEAN;
      }
      else if (type.equals("datetime") || type.equals("xs:datetime") 
          || type.equals("date") || type.equals("xs:date")) {
        return Type.DATETIME;
      }
      else if (type.equals("double") || type.equals("xs:double")) {
        return Type.NUMBER;
      }
      else if (type.equals("object")) {
        // object maps to UNKNOWN, and any unlisted name falls back to STRING.
        return Type.UNKNOWN;
      }
      else {
        return Type.STRING;
      }
    }

    public static String getTypeName(Class clazz) {
      if (clazz == null)
        return null;
      else if (clazz.equals(Integer.TYPE) || clazz.equals(java.lang.Integer.class)) {
        return "int";
      } 
      else if (clazz.equals(Byte.TYPE) || clazz.equals(java.lang.Byte.class)) {
        return "int";
      }
      else if (clazz.equals(Long.TYPE) || clazz.equals(java.lang.Long.class)) {
        return "long";
      }      
      else if (clazz.equals(Float.TYPE) || clazz.equals(java.lang.Float.class)) {
        return "float";
      }  
      else if (clazz.equals(Double.TYPE) || clazz.equals(java.lang.Double.class)) {
        return "double";
      }
      else if (clazz.equals(java.sql.Date.class)) {
        return "date";
      }
      else if (clazz.equals(java.sql.Time.class)) {
        return "time";
      }
      else if (clazz.equals(java.sql.Timestamp.class)) {
        return "datetime";
      }
      else if (clazz.equals(Short.TYPE) || clazz.equals(java.lang.Short.class)) {
        return "int";
      }
      else if (clazz.equals(Boolean.TYPE) || clazz.equals(java.lang.Boolean.class)) {
        return "boolean";
      }
      else if (clazz.equals(java.math.BigDecimal.class)) {
        return "decimal";
      }
      else {
        return "string";
      }
    }

    public static Class getJavaType(String type) {
      // Null or empty names give String.class. Unlike toDataType, this also accepts bool and
      // xs:bool as boolean.
      if (StringUtil.isNullOrEmpty(type))
        return String.class;
  
      type = type.toLowerCase();
      if (type.equals("int") 
          || type.equals("xs:int") 
          || type.equals("integer") 
          || type.equals("xs:integer")
          || type.equals("int32")) {
        return int.class;
      }
      else if (type.equals("decimal") || type.equals("xs:decimal")) {
        return java.math.BigDecimal.class;
      } 
      else if (type.equals("time") || type.equals("xs:time")) {
        return java.sql.Time.class;
      }
      else if (type.equals("long") || type.equals("xs:long")) {
        return long.class;
      }    
      else if (type.equals("boolean") || type.equals("xs:boolean")
          || type.equals("bool") || type.equals("xs:bool")) {
        return boolean.class;
      }
      else if (type.equals("datetime") || type.equals("xs:datetime") 
          || type.equals("date") || type.equals("xs:date")) {
        return java.sql.Date.class;
      }
      else if (type.equals("double") || type.equals("xs:double")) {
        return double.class;
      }
      else if (type.equals("Object")) {
        return Object.class;
      }
      else {
        return String.class;
      }
    }   
    
    public static String resolveParameters(String sql, List<Param> parameters) throws ProviderException {
      TokenStream tokenizer = new TokenStream(sql);
      
      StringBuilder sb = new StringBuilder();
      int varCount = 0;

      // With no parameters the SQL is returned untouched and is never tokenized.
      if (parameters != null && parameters.size() > 0) {                  
        while (!tokenizer.isAtEnd()) {
          try {                    
            Token cur = tokenizer.nextToken();                  
            if (cur.isVariable()) {
              String name = cur.text;
              if (name.startsWith("@"))
                name = name.substring(1);

              // varCount rises for every variable, so a name with no case-insensitive match falls
              // back to the parameter at the variable's position; the first variable uses index 0.
              Param param = findParameterByNameOrIndex(varCount++, name, parameters);
              
              // remove this variable value and insert the value of the indicated parameter
              int len = cur.text.length(); // don't use the normalized variable name

              // The pending text ends with the variable's raw text, which is cut off so that only
              // the SQL before it is copied.
              String str = tokenizer.getPendingText();

              sb.append(str.substring(0, str.length() - len)); // copy everything up to the variable name

              String value = param.getValueText();
              if (value == null) {
                sb.append("NULL");
              } else if (isSpecialCode(param.getType()) || !isPlainLiteral(value)) {
                sb.append("'"); // character and date/time types are written as quoted literals
                sb.append(value.replace("'", "''"));
                sb.append("'");
              } else {
                sb.append(value);
              }
                          
              // Clearing the pending text keeps the copied portion from being appended a second
              // time.
              tokenizer.clearPendingText();
            }                     
          } catch (Exception ex) {
            // Any failure, including a missing parameter, is rethrown as a Resolver
            // ProviderException carrying only the message.
            throw new ProviderException("Resolver", ex.getMessage());
          }      
        }
        
        // finish mapping the rest of the sql out
        sb.append(tokenizer.getPendingText());
              
        return sb.toString();
      }
      else {
        return sql;
      }
    }

    /**
    * Whether values of this SQL type code (VARCHAR, DATE, TIME, TIMESTAMP) are written as quoted literals.
    */
    private static boolean isPlainLiteral(String value) {
        // Trims first, then accepts true or false in any case, or anything BigDecimal parses, e.g.
        // 1e3 or -0.5; 12abc returns false.
        String text = value.trim();
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
          return true;
        }
        try {
          new java.math.BigDecimal(text);
          return true;
        } catch (NumberFormatException e) {
          return false;
        }
    }

    private static boolean isSpecialCode(int code) {
        // Only codes 12, 91, 92 and 93 force quoting; for any other code, the value's text
        // decides.
        switch (code) {
        case 12:
        case 91:
        case 92:
        case 93:
            return true;
        default:
            return false;
        }
    }

    private static Param findParameterByNameOrIndex(int index, String name, List<Param> params) throws ProviderException {
      if (name != null) {
        for (Param param : params) {
          // The comparison is case-insensitive and uses the stored name as it is, so a stored name
          // starting with @ does not match the stripped lookup name here.
          if (name.equalsIgnoreCase(param.getName())) {
            return param;
          }
        }
      }

      // If no name matches, the position is used when it is in range; otherwise a
      // ProviderException reports the index.
      if (index > -1 && index < params.size()) {
        return params.get(index);
      }

      throw new ProviderException("Resolver", ErrorFactory.format("Parameter {0} was not found in the parameter collection.", index));    
      }
    
    
    public static ColumnDescriptor[] listColumns(ConnectorContext context, String tableName) throws ProviderException {
      // Both column lookups take the connection from the context's connection attribute.
      AbstractConnection connection = (AbstractConnection)context.getAttribute("connection");
      ColumnDescriptor[] columnsList = null;
      
        try {
          //get the column info
          columnsList = connection.getColumns(null, null, tableName);
        } 
        catch (Exception ex) {
          throw new ProviderException("ListColumns", StringUtil.getErrorMessage(ex));      
        }
      
      // A null or empty result is reported as a missing table rather than returned.
      if (columnsList == null || columnsList.length == 0) {
        throw ErrorFactory.create("ListColumns", "A table could not be found that matches {0}.", tableName);
      }      
      return columnsList;
    }
    public static ColumnList2 getColumnMetadata(ConnectorContext context, String tableName) throws ProviderException {
          AbstractConnection connection = (AbstractConnection) context.getAttribute("connection");
          ColumnList2 columnList = null;

          try {
            //get the column info
            columnList = connection.listColumns(null, null, tableName);
          } catch (Exception ex) {
            throw new ProviderException("ListColumns", StringUtil.getErrorMessage(ex));
          }

          // As in listColumns, a null or empty list means the table was not found.
          if (columnList == null || columnList.isEmpty()) {
            throw ErrorFactory.create("ListColumns", "A table could not be found that matches {0}.", tableName);
          }
          return columnList;
        }        

    public static TableInfo listSingleTable(ConnectorContext context, String tableName, boolean includeViews) throws ProviderException {
      AbstractConnection connection = (AbstractConnection)context.getAttribute("connection");

      TableList tables = connection.getTables(null, null, tableName);
      TableList views = null;
      
      if (includeViews) {
        // Views are searched only when asked for; otherwise views stays null.
        views = connection.listViews(null, null, tableName);
      }
      
      // Exactly one match overall is required. None raises a not-found error; two or more tables,
      // two or more views, or one table plus one view raise an ambiguity error.
      if (tables.count() == 0 && (!includeViews || views.count() == 0)) {
        //no table or view found
        throw ErrorFactory.create("ListTables", "A table could not be found that matches {0}.", tableName);
      }
      else if (tables.count() > 1 || (views != null && views.count() > 1)
           || (tables.count() == 1 && views != null && views.count() == 1)) {
        //if we get the table twice from both the view and table calls.
        throw ErrorFactory.create("ListTables", "Only one table was requested, yet information for multiple tables was returned when searching for {0}", tableName);
      }
      //if the table was found
      else if (tables.count() == 1) {
        return tables.get(0);
      }
      else { //if a view
        // Reached only with no table and exactly one view.
        return views.get(0);
      }
    }  
}
