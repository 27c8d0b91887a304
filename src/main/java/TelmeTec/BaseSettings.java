package TelmeTec;

/**
 * Settings base: style, flags and kind words that subclasses set before initialize, and copyTo
 * to carry them to another instance.
 */
public class BaseSettings {
	public int style;
	public int flags;
	public int kind;

	public void initialize() throws Exception {
	}

	public void copyTo(BaseSettings target) {
		target.style = style;
		target.flags = flags;
		target.kind = kind;
	}
}
