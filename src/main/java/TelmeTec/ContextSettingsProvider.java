/*
 * Exposes an execution context as a settings node. Reads turn a request node into one text value,
 * listings walk the context's value keys through two wildcard filters, and writes reach only the
 * output format setting. Child nodes are new providers over the same context whose own filter is
 * the child name, so every copy reads and writes the same context state.
 */
package TelmeTec;

import java.util.Enumeration;
import java.util.Vector;

class ContextSettingsProvider extends SettingsProvider{
  public static final String CONTEXT_PREFIX = "_context";
  public String filter = "*";

  private ExecutionContext context = null;
  
  @Override
  public void setValue(String key, String value) throws ServiceException
  {
	  // Keys must contain "settings:", and the name is everything after the first nine characters.
	  // So "settings:OutputFormat" selects outputformat regardless of case, and any other name
	  // throws.
	  if(key.indexOf("settings:")==-1){
		  throw new ServiceException("rsb:context", "You can only change the settings using the context object.");
	  }else{
		  String propertyName = key.substring("settings:".length());
		  if(propertyName.toLowerCase().equals("outputformat")){
			  context.settings.outputFormat = value;
		  }else{
			  throw new ServiceException("rsb:context", "Invalid setting "+key);
		  }
	  }
	  
  }

  public ContextSettingsProvider(ExecutionContext _context)
  {
    super();
    context = _context;

    prefix = CONTEXT_PREFIX;
  }

  /**
   * The add flag is not used; a new scoped copy is always returned, never a stored child.
   */
  @Override
  public SettingsNode child(String name, boolean add)
  {
    SettingsNode result = null;
    ContextSettingsProvider scoped = new ContextSettingsProvider(context);
    scoped.filter = name;

    result = scoped;
    return result;
  }

  @Override
  public String getValue(String key, boolean decrypt) throws ServiceException
  {
    // The bare prefix key answers with the fixed text CONTEXT; decrypt is not used.
    if (key.equals(CONTEXT_PREFIX))
    {
      return "CONTEXT";
    }

    return getNodeValue(context.getRequest(key), key);
  }

  @Override
  public Vector list(String filter, boolean decrypt)
  {
    if (filter == null) filter = "*";

    Vector result = new Vector();
    Enumeration enu = context.getValues().keys();
    while (enu.hasMoreElements())
    {
      String cur = (String)enu.nextElement();
      if (Wildcards.matches(cur, filter))
      {
        // A key is kept only when it matches both the caller's pattern (null means "*") and this
        // provider's own filter.
        if (!Wildcards.matches(cur, this.filter))
        {
          // wrong filter
          continue;
        }

        result.add(cur);
      }
    }

    return result;
  }

  /**
   * Single-valued names give name=value, and repeated names are numbered from 1. So a node with
   * a=1 and b holding x and y yields "a=1,b#1=x,b#2=y", and a null node gives an empty string.
   */
  private String getNodeValue(SettingsNode node, String key)
  {
    String result = "";
    // join the node's values as a comma separated list of name=value pairs
    if (node != null)
    {
      Vector list = node.list("*");
      for (int index = 0; index < list.size(); index++)
      {
        if (index != 0)
        {
          result += ",";
        }
        String cur = (String)list.get(index);
        int count = node.count(cur);

        if (count <= 1)
        {
          String curval = node.get(cur);
          if (curval == null)
          {
            // normalize to empty
            curval = "";
          }
          result += cur + "=" + curval;
        }
        else
        {
          for (int gindex = 1; gindex <= count; gindex++)
          {
            if (gindex != 1)
            {
              result += ",";
            }
            String curval = node.getAt(cur, gindex);
            if (curval == null)
            {
              // normalize to empty
              curval = "";
            }
            result += cur + "#" + gindex + "=" + curval;
          }
        }
      }
    }

    return result;
  }
}
