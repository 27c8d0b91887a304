package TelmeTec;

/**
 * One executed client command: the COM_ code, its argument (the SQL text, schema or table) and
 * the answer (OkPacket, ResultSetPacket, PreparedOkPacket, ResponseInfo, FieldList), or none.
 */
public class CommandResult {
	private static final String[] NAMES = { "Sleep", "Quit", "Init DB", "Query", "Field List", "Create DB", "Drop DB", "Refresh",
		"Shutdown", "Statistics", "Processlist", "Connect", "Kill", "Debug", "Ping", "Time", "Delayed insert", "Change user",
		"Binlog Dump", "Table Dump", "Connect Out", "Register Slave", "Prepare", "Execute", "Long Data", "Close stmt",
		"Reset stmt", "Set option", "Fetch" };

	private int command;
	private String argument;
	private Object result;

	public CommandResult(int command, String argument, Object result) {
		this.command = command;
		this.argument = argument;
		this.result = result;
	}

	public int getCommand() {
		return command;
	}

	public String getArgument() {
		return argument;
	}

	public Object getResult() {
		return result;
	}

	public static String commandName(int command) {
		return (command >= 0 && command < NAMES.length) ? NAMES[command] : "Unknown " + command;
	}
}
