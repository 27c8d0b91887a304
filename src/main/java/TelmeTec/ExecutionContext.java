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

	/** Settings of the running script that it may change. */
	public static class Settings {
		public String outputFormat;
	}

	public final Settings settings = new Settings();

	private final java.util.Hashtable<String, SettingsNode> requests = new java.util.Hashtable<String, SettingsNode>();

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

	public SettingsNode newNode() {
		return new SettingsNode();
	}

	/** The request values of the script, by name. */
	public java.util.Hashtable<String, SettingsNode> getValues() {
		return requests;
	}

	public SettingsNode getRequest(String name) {
		return requests.get(name);
	}

	/**
	 * Runs a request with the input node's values as inputs and its output in the output node, which
	 * the provider then loads. The one request is "rsbProfile", the profile file under the
	 * application directory (ProfileStore).
	 */
	public void invoke(String request, SettingsNode input, ProfileProvider provider, SettingsNode output, SettingsNode trace) throws ServiceException {
		if (!"rsbProfile".equals(request)) {
			throw new ServiceException("rsb:invoke", "Unknown request {0}.", request);
		}
		ConnectorContext context = new ConnectorContext(input.values(), new java.util.Hashtable<String, Object>());
		try {
			new ProfileStore(environment.appDirectory).execute(context);
		} catch (ProfileException e) {
			throw new ServiceException(e.getErrorCode(), e.getMessage());
		}
		for (AuthContext row : context.getRows()) {
			output.values().copyFrom(row);
		}
		provider.load(this, output);
	}
}
