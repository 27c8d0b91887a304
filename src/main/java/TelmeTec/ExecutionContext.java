package TelmeTec;

import java.util.Hashtable;

/**
 * Run options and environment of a script context.
 */
public class ExecutionContext {

	/** Whether a called script sees the caller's inputs and writes into the caller's outputs. */
	public static class Options {
		public boolean inheritInputs;
		public boolean inheritOutputs;
	}

	/** Where scripts look for the application's own files. */
	public static class Environment {
		public boolean useAppDirectory;
		public String appDirectory;
	}

	public final Options options = new Options();

	private final Environment environment = new Environment();

	public Environment getEnvironment() {
		return environment;
	}

	private final Hashtable<String, DataItem> items = new Hashtable<String, DataItem>();

	private final DataItem currentItem = new DataItem("");

	private int depth;

	private int position = -1;

	/** The named item; null when the script has none of that name. */
	public DataItem findItem(String name) {
		return name == null ? null : items.get(name);
	}

	/** The named item, made when missing. */
	public DataItem getItem(String name) {
		if (!items.containsKey(name)) {
			items.put(name, new DataItem(name));
		}
		return items.get(name);
	}

	/** A system item such as _feeds. */
	public DataItem getSystemItem(String name) {
		return getItem(name);
	}

	/** The item the attributes without an item name belong to. */
	public DataItem getCurrentItem() {
		return currentItem;
	}

	/** The element being run: its nesting level and its position in the script. */
	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public void restoreDepth(int depth) {
		this.depth = depth;
	}

	public void enter() {
		depth++;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/** No element is being run. */
	public void reset() {
		position = -1;
	}

	/** The context keeps no output of its own, so there is nothing to write out. */
	public void flush() {
	}
}
