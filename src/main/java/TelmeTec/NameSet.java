/*
 * Keeps a list of strings, created on the first add, and checks membership ignoring case;
 * duplicates are kept, and a null name or a set with no items gives false.
 */
package TelmeTec;

import java.util.Vector;

class NameSet
{
	public void add(String name)
	{
		if (items == null)
			items = new Vector();

		items.add(name);
	}

	public boolean containsIgnoreCase(String name)
	{
		if (items == null || name == null)
			return false;

		for (int iter = 0; iter < items.size(); ++iter)
		{
			String item = (String) items.get(iter);

			if (item != null &&
				name.equalsIgnoreCase(item))
				return true;
		}

		return false;
	}

	public String name, value;

	protected Vector items; // Strings
}
