/*
 * Builds one PropertyItem for each Property child under the document's current XPath, then puts
 * that XPath back.
 */
package TelmeTec;

import java.util.Vector;

class PropertyList2 extends ConfigItem
{
	private Vector properties = new Vector();

	public Vector getProperties()
	{
		return properties;
	}

	public PropertyList2(String propertyListItem,
					   ConfigDocument cfgDoc, int feature)
	{
		super(propertyListItem, cfgDoc, feature);
		String oldItem = cfgDoc.getXPath();

		// Indexes start at 1, and the loop stops at the first index tryXPath returns false for, so
		// a gap ends the list.
		for(int j = 1; cfgDoc.tryXPath(oldItem + "/Property[" + j + "]");
				++j)
		{
			properties.add(new PropertyItem(getItemPath(), cfgDoc,
								  feature));
		}

		// The path saved before the loop is put back, so the caller sees the document's XPath as
		// it was.
		cfgDoc.setXPath(oldItem);
	}
}
