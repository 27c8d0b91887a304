package TelmeTec;

/**
 * Messages about column and parameter types.
 */
public class TypeMessages {
	public static String unsupportedType(int type) {
		return Messages3.format("The type {0} is not supported.", new Object[] { "" + type });
	}
}
