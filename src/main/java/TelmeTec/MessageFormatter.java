package TelmeTec;

/** Translates message texts and fills their {0}-style placeholders. */
public class MessageFormatter {
	public static final String TRANSLATABLE_SCOPE = "messages";

	public static String format(Translator translator, String text, Object[] args) {
		return StringUtil.format(translator.translate(TRANSLATABLE_SCOPE, text), args);
	}

	public static String format(String text, Object[] args) {
		return format(Messages.INSTANCE, text, args);
	}

	public static String message(String text) {
		return Messages.INSTANCE.translate(TRANSLATABLE_SCOPE, text);
	}

	/** Texts outside the translatable scope are only formatted. */
	public static ServiceException createError(Translator translator, String scope, String text, Object[] args) {
		return new ServiceException(scope, StringUtil.format(translator.translate(scope, text), args));
	}

	public static ProtocolException error(String code, String text, Object[] args) {
		return new ProtocolException(code, format(text, args));
	}
}
