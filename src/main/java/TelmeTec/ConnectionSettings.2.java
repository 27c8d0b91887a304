package TelmeTec;

import java.util.Vector;

public class ConnectionSettings {
  
  /**
   * Every string field starts as "" rather than null, so getters return "" until a setter is
   * called; setters accept null and store it as given.
   */
  private byte[] payload = DefaultBytes.DEFAULT;
  
  private int timeout = 0;
  
  private String host = "";
  
  private String database = "";
  
  private String user = "";
  
  private String password = "";
  
  private String catalog = "";
  
  private String filter = "";
  
  private String prefix = "";
  
  private String suffix = "";
  
  private String role = "";
  
  private String token = "";
  
  private String key = "";
  
  private String namespace = "";
  
  private String authType = "";
  
  private boolean enabled = false;
  
  /**
   * Holds the column list by reference; getColumns hands out this same Vector and setColumns
   * adopts the caller's Vector without copying.
   */
  private Vector columns = new Vector();
  
  /**
   * Package-private, so instances are only created inside this package.
   */
  ConnectionSettings() {
  }
  
  public byte[] getPayload() {
    return payload;
  }
  
  public void setPayload(byte[] payload) {
    // The given bytes go through ByteDecoder.decode before being stored, so getPayload returns the
    // decoded form, not the array passed in.
    this.payload = ByteDecoder.decode(payload);
  }
  
  public String getHost() {
    return host;
  }
  
  public void setHost(String host) {
    this.host = host;
  }
  
  public String getDatabase() {
    return database;
  }
  
  public void setDatabase(String database) {
    this.database = database;
  }
  
  public Vector getColumns() {
    return columns;
  }
  
  public void setColumns(Vector columns) {
    this.columns = columns;
  }
  
  public String getUser() {
    return user;
  }
  
  public void setUser(String user) {
    this.user = user;
  }
  
  public String getPassword() {
    return password;
  }
  
  public void setPassword(String password) {
    this.password = password;
  }
  
  public String getCatalog() {
    return catalog;
  }
  
  public void setCatalog(String catalog) {
    this.catalog = catalog;
  }
  
  public int getTimeout() {
    return timeout;
  }
  
  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }
  
  public String getFilter() {
    return filter;
  }
  
  public void setFilter(String filter) {
    this.filter = filter;
  }
  
  public String getPrefix() {
    return prefix;
  }
  
  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }
  
  public String getSuffix() {
    return suffix;
  }
  
  public void setSuffix(String suffix) {
    this.suffix = suffix;
  }
  
  public String getRole() {
    return role;
  }
  
  public void setRole(String role) {
    this.role = role;
  }
  
  public String getToken() {
    return token;
  }
  
  public void setToken(String token) {
    this.token = token;
  }
  
  public String getKey() {
    return key;
  }
  
  public void setKey(String key) {
    this.key = key;
  }
  
  public String getAuthType() {
    return authType;
  }
  
  public void setAuthType(String authType) {
    this.authType = authType;
  }
  
  public String getNamespace() {
    return namespace;
  }
  
  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }
  
  public boolean isEnabled() {
    return enabled;
  }
  
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
  
}
