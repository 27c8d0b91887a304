package TelmeTec;

import java.util.TreeMap;

/**
 * MySQL system variables. The server holds the global ones; each session starts with a copy of
 * them that SET changes for that session only. Names match ignoring case.
 */
public class ServerOptions {
	public static final String CHARACTER_SET_CLIENT = "character_set_client";
	public static final String CHARACTER_SET_CONNECTION = "character_set_connection";
	public static final String CHARACTER_SET_RESULTS = "character_set_results";

	private TreeMap<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	public ServerOptions(MySqlServer server) {
		String[][] defaults = {
			{ "version", "5.7.0-TelmeTec" }, { "version_comment", "TelmeTec remoting server" },
			{ "protocol_version", "10" }, { "autocommit", "1" }, { "auto_increment_increment", "1" },
			{ CHARACTER_SET_CLIENT, "utf8" }, { CHARACTER_SET_CONNECTION, "utf8" }, { CHARACTER_SET_RESULTS, "utf8" },
			{ "character_set_server", "utf8" }, { "character_set_database", "utf8" }, { "character_set_system", "utf8" },
			{ "collation_connection", "utf8_general_ci" }, { "collation_server", "utf8_general_ci" }, { "collation_database", "utf8_general_ci" },
			{ "init_connect", "" }, { "interactive_timeout", "28800" }, { "wait_timeout", "28800" }, { "net_write_timeout", "60" },
			{ "lower_case_table_names", "1" }, { "max_allowed_packet", "16777216" }, { "net_buffer_length", "16384" },
			{ "query_cache_size", "0" }, { "query_cache_type", "OFF" }, { "sql_mode", "" }, { "system_time_zone", "UTC" },
			{ "time_zone", "SYSTEM" }, { "tx_isolation", "READ-COMMITTED" }, { "transaction_isolation", "READ-COMMITTED" },
			{ "tx_read_only", "0" }, { "transaction_read_only", "0" }, { "sql_auto_is_null", "0" } };

		for (String[] option : defaults) {
			values.put(option[0], option[1]);
		}
	}

	public ServerOptions(ServerOptions parent, ClientSession session) {
		values.putAll(parent.values);
	}

	public boolean hasOption(String name) {
		return name != null && values.containsKey(name);
	}

	public String getOption(String name) {
		return (name == null) ? null : values.get(name);
	}

	public void setOption(String name, String value) {
		synchronized (values) {
			values.put(name, value);
		}
	}

	public String[] getOptionNames() {
		synchronized (values) {
			return values.keySet().toArray(new String[0]);
		}
	}
}
