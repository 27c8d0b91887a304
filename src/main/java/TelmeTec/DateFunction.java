package TelmeTec;

import java.sql.Types;

/**
 * Base of the date functions. Their result type follows the arguments: args[1] is the part or
 * format ("date", "time" or a date-time), args[2] the scale and args[3] the precision asked for.
 */
public abstract class DateFunction implements Function {

	public static int getDataType(Object[] args) {
		String part = args.length > 1 && args[1] != null ? args[1].toString().toLowerCase() : "";
		if (part.equals("date")) {
			return Types.DATE;
		}
		if (part.equals("time")) {
			return Types.TIME;
		}
		return Types.TIMESTAMP;
	}

	/** -1 when not given. */
	public static int getScale(Object[] args) {
		return args.length > 2 && args[2] instanceof Integer ? (Integer) args[2] : -1;
	}

	/** -1 when not given. */
	public static int getPrecision(Object[] args) {
		return args.length > 3 && args[3] instanceof Integer ? (Integer) args[3] : -1;
	}
}
