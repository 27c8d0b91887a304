package TelmeTec;

/**
 * Texts of the protocol errors.
 */
class ErrorMessages
	{
	public static final String INVALID_OPTION_VALUE = "Invalid option value.";
	public static final String UNKNOWN_OPTION = "Unknown option.";

	public static String unknownType(byte type)
		{
		return "Unknown data type: 0x" + Integer.toHexString(type & 0xFF) + ".";
		}
	}
