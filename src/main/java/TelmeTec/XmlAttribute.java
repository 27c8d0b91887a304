package TelmeTec;

/** 
XmlAttribute holds an attribute's name, value, prefix and namespace URI.
 */
public class XmlAttribute extends AttributeBase {
  
  String name;
  
  String value;
  
  String prefix;
  
  String namespaceUri;
  
  /** 
Creates a new XmlAttribute object.
@param n
        The Name of the attribute.
@param v
        The Value of the Attribute.
@param p
        The Prefix of the attribute.
@param uri
        The URI of the attribute prefix's namespace.
*/
  public XmlAttribute(String n, String v, String p, String uri) {
    name = n;
    value = v;
    prefix = p;
    namespaceUri = uri;
  }
  
  /** 
Constructs an empty XmlAttribute. 
 */
  public XmlAttribute() {
    name = "";
    value = "";
    prefix = "";
    namespaceUri = "";
  }
  
  /** 
Returns the name of the current object. 
@return String The name of the XmlAttribute without its prefix. 
 */
  public String getName() {
    return name;
  }
  
  /** 
Sets the attribute value. 
@param v
        String The new value for the XmlAttribute.
 */
  public void setValue(String v) {
    value = v;
  }
  
  /** 
Returns the prefix associated with the attribute, if any. 
@return String The prefix it is namespaced under or the empty string.
 */
  public String getPrefix() {
    return prefix;
  }
  
  /** 
Returns the namespace URI associated with the attribute, if any. 
@return String The URI associated with this attribute's prefix or the empty string.
 */
  public String getNamespaceUri() {
    return namespaceUri;
  }
  
  /** 
Returns a value indicating if this attribute has the specified name. 
@param value
        String A name to check for this attribute. A name containing a colon is compared with the prefixed name.
@return boolean True if attribute has the name given by value, false otherwise.
 */
  public boolean matchesName(String value) {
    // Only a colon after the first character selects the prefixed comparison, so ":a" is compared
    // with the bare name.
    if (value.indexOf(":") > 0) {
      return value.equals(prefix + ":" + name);
    } else {
      return value.equals(this.name);
    }
  }
  
  /** 
Returns whether or not this Attribute is equal to the one passed in as "o". 
@param o
        Object either an Attribute object or a String name
@return boolean True if this attribute is equal to other attribute, False otherwise.
 */
  @Override
  public boolean equals(Object o) {
    if (o instanceof String) {
      // Comparing with a String uses name matching, so equality is not symmetric with
      // String.equals.
      return matchesName((String) o);
    } else if (o instanceof XmlAttribute) {
      XmlAttribute y = (XmlAttribute) o;
      // Attributes are equal when name and value match; prefix and namespace URI are ignored.
      return this.value.equals(y.value) && this.name.equals(y.name);
    }
    return super.equals(o);
  }
  
  /** 
Returns a HashCode for this object. 
 */
  @Override
  public int hashCode() { return super.hashCode(); }
  
  /** 
Returns the XmlAttribute as prefix:name="..." holding the namespace URI, quoted with '' or "" depending on which quotes it contains.
@return String The XmlAttribute in name="..." format.
 */
  @Override
  public String toString() {
    StringBuffer retValue = new StringBuffer();
    
    // An empty prefix is left off, so the output starts at the name.
    if (this.prefix.length() > 0) {
      retValue.append(prefix + ":");
    }
    
    // To avoid XML parsing errors use the quotes other than what is in the namespace URI string
    int q = this.namespaceUri.indexOf("\"") > 0 ? '\'' : '"';
    
    // The text after "=" is the namespace URI, not the value field.
    retValue.append(this.name + "=" + (char) (q) + this.namespaceUri + (char) q);
    
    return retValue.toString();
  }
  
  /** 
Returns a clone of this object 
 */
  @Override
  public Object clone() throws CloneNotSupportedException { return super.clone(); }
  
}
