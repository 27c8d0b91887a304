package TelmeTec;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Base64;

/**
 * Converts the text values of result rows to the Java value of a SQL type, and values back to
 * text.
 */
class ValueConverter {

	/** The value as text, or the default for null. */
	static String toText(Object o, String def) {
		return o == null ? def : toText(o);
	}

	static String asString(Object o, String def) {
		return toText(o, def);
	}

	/** A number's whole part, text read as a number, or the default. */
	static long asLong(Object o, long def) {
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		try {
			return o == null ? def : new BigDecimal(o.toString().trim()).longValue();
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static String toText(Object o) {
		if (o == null) {
			return null;
		}
		if (o instanceof byte[]) {
			return Base64.getEncoder().encodeToString((byte[]) o);
		}
		return o.toString();
	}

	/**
	 * Null stays null; an empty string is null for every type but the character types. Dates
	 * accept "yyyy-MM-dd", times "HH:mm:ss", timestamps "yyyy-MM-dd HH:mm:ss[.f]" or the ISO form
	 * with "T"; binary values are Base64 text.
	 */
	static Object format(String value, int sqlType, int subType) throws Exception {
		if (value == null) {
			return null;
		}
		switch (sqlType) {
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.CLOB:
				return value;
			default:
				break;
		}
		String v = value.trim();
		if (v.length() == 0) {
			return null;
		}
		switch (sqlType) {
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				return Integer.valueOf(v);
			case Types.BIGINT:
				return Long.valueOf(v);
			case Types.BIT:
			case Types.BOOLEAN:
				return Boolean.valueOf(v.equals("1") || v.equalsIgnoreCase("true"));
			case Types.DECIMAL:
			case Types.NUMERIC:
				return new BigDecimal(v);
			case Types.DOUBLE:
			case Types.FLOAT:
				return Double.valueOf(v);
			case Types.REAL:
				return Float.valueOf(v);
			case Types.DATE:
				return java.sql.Date.valueOf(v.length() > 10 ? v.substring(0, 10) : v);
			case Types.TIME:
				return java.sql.Time.valueOf(v.length() > 8 ? v.substring(0, 8) : v);
			case Types.TIMESTAMP:
				return toTimestamp(v);
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				return Base64.getDecoder().decode(v);
			default:
				return value;
		}
	}

	private static java.sql.Timestamp toTimestamp(String v) {
		String t = v.replace('T', ' ');
		if (t.endsWith("Z")) {
			t = t.substring(0, t.length() - 1);
		}
		if (t.length() == 10) {
			t = t + " 00:00:00";
		}
		int zone = Math.max(t.lastIndexOf('+'), t.indexOf('-', 11) > 0 ? t.indexOf('-', 11) : -1);
		if (zone > 10) {
			t = t.substring(0, zone);
		}
		return java.sql.Timestamp.valueOf(t);
	}
}
