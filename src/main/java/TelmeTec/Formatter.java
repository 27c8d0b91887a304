package TelmeTec;

/**
 * A formatter of the script templates (<code>[attr | name(args)]</code>) and a text function:
 * it formats a value with the given arguments and describes itself in an rsb:info string.
 */
public interface Formatter {

	String getDescription();

	String format(String value, String[] args) throws Exception;
}
