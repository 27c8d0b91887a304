package TelmeTec;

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
}
