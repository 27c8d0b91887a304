/*
 * Holds three public strings, name, value and kind, each initially empty.
 */
package TelmeTec;

class NamedValue
{
  //Public fields
  public String name = "";
  public String value = "";
  public String kind = "";
}
