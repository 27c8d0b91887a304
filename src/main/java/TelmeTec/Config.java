package TelmeTec;

import java.util.Hashtable;

/**
 * Product settings, the registry of connector classes by script path, and the engine factory.
 * The callers reach the one settings table as settings, instance, current, CONFIG or global.
 */
public class Config {

	public static final Config settings = new Config();
	public static final Config instance = settings;
	public static final Config current = settings;
	public static final Config CONFIG = settings;
	public static final Config global = settings;

	/** Connector class names by the script path they stand for (see AbstractQueryHandler.executeOrBatch). */
	public static final Hashtable<String, String> connectorScripts = new Hashtable<String, String>();

	private final Hashtable<String, Object> values = new Hashtable<String, Object>();

	/**
	 * EnhancedQuery gets the planner engine, which evaluates what the data source can't; Default
	 * sends each statement to the data source as it is.
	 */
	public static ServiceConnection createEngine(EngineType type) {
		return type == EngineType.EnhancedQuery ? new EnhancedQueryHandler() : new DefaultQueryHandler();
	}

	public void set(String key, Object value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	public Object getObject(String key) {
		return values.get(key);
	}

	public String get(String key) {
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	public String getString(String key) {
		return get(key);
	}

	public String getValue(String key) {
		return get(key);
	}

	public String getString(String key, String defValue) {
		String value = get(key);
		return value == null ? defValue : value;
	}

	public String getOrDefault(String key, String defValue) {
		return getString(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return StringUtil.parseBoolean(get(key), defValue);
	}

	public boolean isEnabled(String key) {
		return getBoolean(key, false);
	}

	/** Schema scripts are enabled unless switched off; the schema mode is unset by default. */
	public SchemaCache createSchemaCache() {
		return new SchemaCache(getBoolean("SchemaCache", true), getBoolean("CaseInsensitive", true), get(SettingKeys.SchemaMode));
	}
}
