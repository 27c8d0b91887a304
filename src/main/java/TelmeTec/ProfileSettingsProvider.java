/*
 * Exposes a user profile as settings by sending rsbProfile requests through the execution context,
 * with itself as the provider. Reads and listings first send a get request, then answer from the
 * values table. Only load fills that table: it clears it and stores each profile:name entry under
 * its bare name. Writes send update or delete requests. Child nodes are fresh providers over the
 * same context, filtered by the child name and starting with an empty values table.
 */
package TelmeTec;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class ProfileSettingsProvider extends SettingsProvider implements ProfileProvider{
  public static String PROFILE_PREFIX = "_profile";
  public String filter = "*";

  private static final String PROFILE_REQUEST = "rsbProfile";

  private ExecutionContext context = null;
  private ConnectorProvider connection = null;
  private Hashtable values = new Hashtable();

  public ProfileSettingsProvider(ExecutionContext _context)
  {
    super();
    context = _context;

    prefix = PROFILE_PREFIX;
  }

  @Override
  public SettingsNode child(String name, boolean add)
  {
    SettingsNode result = null;
    ProfileSettingsProvider scoped = new ProfileSettingsProvider(context);
    scoped.filter = name;

    result = scoped;
    return result;
  }

  @Override
  public String getValue(String key, boolean decrypt) throws ServiceException
  {
    // The refresh runs on every read; decrypt is not used.
    SettingsNode inputnode = context.newNode();
    inputnode.set("action", "get");
    SettingsNode outputnode = context.newNode();
    SettingsNode trace = context.newNode();
    context.invoke(PROFILE_REQUEST, inputnode, this, outputnode, trace);
    // Returns null when the refreshed profile has no such key; the profile's names are in lower case.
    return (String)values.get(key.toLowerCase());
  }

  @Override
  public void setValue(String key, String value) throws ServiceException
  {
    SettingsNode inputnode = context.newNode();
    if (value == null)
    {
      // A null value deletes the key; any other value, including an empty one, updates it.
      inputnode.set("action", "delete");
      inputnode.set("profile:" + key, "");
    }
    else
    {
      inputnode.set("action", "update");
      inputnode.set("profile:" + key, value);
    }
    SettingsNode outputnode = context.newNode();
    SettingsNode trace = context.newNode();
    context.invoke(PROFILE_REQUEST, inputnode, this, outputnode, trace);
  }

  @Override
  public Vector list(String filter, boolean decrypt)
  {
    Vector result = new Vector();
    if (filter == null) filter = "*";
    // A scoped provider's own filter overrides the caller's pattern.
    if (!this.filter.equals("*")) filter = this.filter;

    try
    {
      SettingsNode inputnode = context.newNode();
      inputnode.set("action", "get");
      SettingsNode outputnode = context.newNode();
      SettingsNode trace = context.newNode();
      // A failed refresh is ignored, so the listing falls back to whatever values were loaded
      // before.
      context.invoke(PROFILE_REQUEST, inputnode, this, outputnode, trace);
    }
    catch (Exception e)
    {
    }

    Enumeration enu = values.keys();
    while (enu.hasMoreElements())
    {
      String cur = (String)enu.nextElement();
      if (Wildcards.matches(cur, filter))
      {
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

  @Override
  public void load(ExecutionContext context, SettingsNode value) throws ServiceException
  {
    Vector keys = value.list("profile:*");

    // Clearing first means keys dropped from the profile vanish; e.g. profile:theme=dark is stored
    // as theme=dark.
    values.clear();

    for (int index = 0; index < keys.size() ; index++)
    {
      String key = (String)keys.elementAt(index);
      String cur = value.get(key);
      // trim off profile prefix
      String cookie = key.substring("profile:".length());

      values.put(cookie, cur);
    }
  }
}
