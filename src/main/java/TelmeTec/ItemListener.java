/*
 * Callback interface for changes to a list of string items at an index; an insert also passes the
 * item's key.
 */
package TelmeTec;

public abstract interface ItemListener
{
  public abstract void onItemChanged(int index, String value);

  public abstract void onItemInserted(String key, int index, String value);

  public abstract void onItemRemoved(int index, String value);

  public abstract void onItemUpdated(int index, String value);
}
