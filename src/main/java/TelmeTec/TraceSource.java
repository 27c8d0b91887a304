package TelmeTec;

/**
 * A named trace category with its level.
 */
public class TraceSource {

	private final int level;
	private final String name;

	public TraceSource(int level, String name) {
		this.level = level;
		this.name = name;
	}
}
