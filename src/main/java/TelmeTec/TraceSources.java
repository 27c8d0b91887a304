package TelmeTec;

/**
 * The trace categories of the engine.
 */
public class TraceSources {

	private static final TraceSource DEFAULT = new TraceSource(1, "Default");

	public static TraceSource getDefault() {
		return DEFAULT;
	}
}
