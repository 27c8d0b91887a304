package TelmeTec;

/** The server's messages: translated through Messages, then formatted. */
public class Messages3 {
	public static String translate(String text) {
		return Messages.INSTANCE.translate(MessageFormatter.TRANSLATABLE_SCOPE, text);
	}

	public static String text(String text) {
		return translate(text);
	}

	public static String format(String text, Object... args) {
		return Messages.format(text, args);
	}
}
