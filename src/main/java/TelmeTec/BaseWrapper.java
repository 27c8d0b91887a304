package TelmeTec;

/** 
Abstract base node that also acts as a NodeVisitor. 
*/
public abstract class BaseWrapper extends BaseNode implements NodeVisitor {
  
  /** 
Called by implementers to create a BaseWrapper. 
*/
  public BaseWrapper(String name, NodeVisitor visitor) {
    super(name, visitor);
  }
  
  /** 
Returns no column info. 
 */
  @Override
  protected ColumnInfo getColumnInfo() { return null; }
  
}
