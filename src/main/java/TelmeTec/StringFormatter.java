package TelmeTec;

/** The string operations of the text functions. */
public class StringFormatter {

	/**
	 * The position (from 0) of params[0] in the text, searched from the position params[1] when
	 * given; -1 when it is not found.
	 */
	public String charIndex(String text, String[] params) {
		int start = params.length > 1 ? StringUtil.parseInt(params[1], 0) : 0;
		return "" + text.indexOf(params[0], Math.max(start, 0));
	}
}
