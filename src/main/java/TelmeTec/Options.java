package TelmeTec;

/** The actions a table command may take on its source; the select command takes none of its own. */
public interface Options
{
}
