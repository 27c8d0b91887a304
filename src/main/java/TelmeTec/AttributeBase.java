package TelmeTec;

/**
 * Base of the XML attribute holders: they can be cloned.
 */
public class AttributeBase implements Cloneable {
  @Override
  public Object clone() throws CloneNotSupportedException { return super.clone(); }
}
