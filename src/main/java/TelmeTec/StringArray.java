package TelmeTec;

import java.util.Vector;

/** Growable list of strings; an entry added with addInt keeps its kind (1) for listings. */
public class StringArray
{
	private final Vector<Object> items = new Vector<Object>();

	public void add(String s) { items.add(s); }
	public void addInt(int n) { items.add(Integer.valueOf(n)); }
	public String get(int i) { Object o = items.get(i); return o == null ? null : o.toString(); }
	public int getInt(int i) { Object o = items.get(i); return o instanceof Integer ? (Integer)o : Integer.parseInt(get(i).trim()); }
	public int kindAt(int i) { return items.get(i) instanceof Integer ? 1 : 0; }
	public void set(int i, String s) { items.set(i, s); }
	public int indexOf(String s) { for (int i = 0; i < items.size(); i++) if (s.equals(get(i))) return i; return -1; }
	public int size() { return items.size(); }
	public void clear() { items.clear(); }
}
