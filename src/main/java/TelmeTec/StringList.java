package TelmeTec;

import java.util.Vector;

/** A list of strings. */
class StringList
{
	private Vector items = new Vector();

	public void add(String s)
	{
		items.add(s);
	}

	public String get(int i)
	{
		return (String) items.get(i);
	}

	public int size()
	{
		return items.size();
	}

	public void clear()
	{
		items.clear();
	}

	public boolean contains(String s)
	{
		return items.contains(s);
	}
}
