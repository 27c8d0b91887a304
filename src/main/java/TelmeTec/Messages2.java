package TelmeTec;

/** Fills {0}-style placeholders in log and error texts. */
public class Messages2 {
	public static String format(String text, Object... args) {
		return StringUtil.format(text, args);
	}
}
