package TelmeTec;

/**
 * How empty and null values are reported: as themselves, or one as the other. Set by the
 * emptyvaluemode and nullvaluemode connection properties.
 */
public enum ValueMode {
	EMPTY_AS_EMPTY,
	EMPTY_AS_NULL,
	NULL_AS_NULL,
	NULL_AS_EMPTY;

	public static final ValueMode DEFAULT_EMPTY = EMPTY_AS_EMPTY;

	public static final ValueMode DEFAULT_NULL = NULL_AS_NULL;

	public static ValueMode parseEmptyMode(String value) throws DriverException {
		return parse(value, EMPTY_AS_EMPTY, EMPTY_AS_NULL, "EmptyValueMode");
	}

	public static ValueMode parseNullMode(String value) throws DriverException {
		return parse(value, NULL_AS_NULL, NULL_AS_EMPTY, "NullValueMode");
	}

	private static ValueMode parse(String value, ValueMode asIs, ValueMode swapped, String property) throws DriverException {
		String v = value == null ? "" : value.trim().replace("_", "").replace(" ", "");
		if (v.length() == 0 || v.equalsIgnoreCase(asIs.name().replace("_", ""))) {
			return asIs;
		}
		if (v.equalsIgnoreCase(swapped.name().replace("_", ""))) {
			return swapped;
		}
		throw new DriverException("InvalidConnectionProperty", "Invalid value for " + property + ": " + value);
	}
}
