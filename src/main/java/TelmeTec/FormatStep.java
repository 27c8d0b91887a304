package TelmeTec;

/**
 * One step of a ValueFormatter: a formatter found by the name its rsb:info title gives it, with
 * its arguments. A step without a formatter passes the value on unchanged.
 */
class FormatStep {

	static final Formatter[] FORMATTERS = {new BetweenFunction(), new DefFormatter(), new FileTimeFormatFunction(), new IsSpaceFormatter(),
		new IsUpperFormatter(), new LessThanFormatter(), new NotEqualsFunction(), new RandomTextFunction(), new RightJustifyFunction(),
		new YearFunction(), new RadiansFunction(), new CharIndexFunction()};

	private final String name;
	private final Formatter formatter;
	private final String[] args;

	FormatStep(String name, String[] args) throws ParseException {
		this.name = name;
		this.args = args == null ? new String[0] : args;
		formatter = name == null ? null : find(name);
		if (name != null && formatter == null) {
			throw new ParseException("rsb:format", "Unknown formatter: " + name + ".", null);
		}
	}

	/** The formatter whose title reads "[rss:attr | name(...)]", or "NAME(...)" for a text function. */
	static Formatter find(String name) {
		for (Formatter f : FORMATTERS) {
			String title = f.getDescription();
			title = title.substring(title.indexOf("title='") + 7, title.indexOf('('));
			if (title.substring(title.indexOf('|') + 1).trim().equalsIgnoreCase(name)) {
				return f;
			}
		}
		return null;
	}

	/** The value of the item's attribute; null when the item or the attribute is missing. */
	String formatItem(ExecutionContext ec, DataItem item, boolean hide, String attribute, int storeType) throws TransformException {
		return run(item == null ? null : item.getValue(attribute));
	}

	String formatValue(ExecutionContext ec, String value, String items) throws TransformException {
		return run(value);
	}

	String formatText(ExecutionContext ec, String text) throws TransformException {
		return run(text);
	}

	private String run(String value) throws TransformException {
		if (formatter == null) {
			return value;
		}
		try {
			return formatter.format(value, args);
		} catch (Exception e) {
			throw new ScriptFailureException(name, StringUtil.messageOf(e));
		}
	}
}
