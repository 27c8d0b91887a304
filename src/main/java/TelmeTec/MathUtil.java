package TelmeTec;

/** Number reading and conversions of the math functions. */
public class MathUtil {

	/** Reads the text as a number into out[0]; false when it is not one. */
	public static boolean tryParseDouble(String value, double[] out) {
		try {
			out[0] = Double.parseDouble(value.trim());
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public static void reportInvalidNumber(String function, String value) throws ModException {
		throw FunctionErrors.create(function, "Invalid number: [{0}].", new Object[] {value});
	}

	public static double toRadians(double degrees) {
		return Math.toRadians(degrees);
	}
}
