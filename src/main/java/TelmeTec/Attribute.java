package TelmeTec;

/**
 * An attribute of an XML node: an XmlAttribute read through the names the node code uses.
 */
public class Attribute extends XmlAttribute {

  public Attribute(String name, String value, String prefix, String namespaceUri) {
    super(name, value, prefix, namespaceUri);
  }

  public String getValue() {
    return value;
  }

  /** The name without its prefix. */
  public String getLocalName() {
    return getName();
  }

  public String getNamespace() {
    return getNamespaceUri();
  }
}
