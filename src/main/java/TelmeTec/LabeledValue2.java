/*
 * The display name starts as a copy of the name and can then be changed on its own. Every getter
 * and toString return an empty string instead of null.
 */
package TelmeTec;

/**
 *  Holds a name with its display name, category and description.
 */

class LabeledValue2
{
  private String name;
  private String displayName;
  private String category;
  private String description;

  /**
   * No display name is passed in; it equals name until setDisplayName replaces it.
   */
  public LabeledValue2 (String name, String category, String description)
  {
    this.name = name;
    this.displayName = name;
    this.category = category;
    this.description = description;
  }

  public String getName()
    {return name == null ? "" : name;}
  public void setName (String value)
    {this.name = value;}

  public String getDisplayName()
    {return displayName == null ? "" : displayName;}
  public void setDisplayName (String value)
    {this.displayName = value;}

  public String getCategory()
    {return category == null ? "" : category;}
  public void setCategory (String value)
    {this.category = value;}

  public String getDescription()
    {return description == null ? "" : description;}
  public void setDescription (String value)
    {this.description = value;}

  @Override
  public String toString()
  {
    // Shows the display name rather than the name.
    return displayName == null ? "" : displayName;
  }
}
