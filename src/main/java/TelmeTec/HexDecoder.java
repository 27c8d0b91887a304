package TelmeTec;

/**
 * Decodes hex digits in byte data, as in the two digits of a percent escape.
 */
class HexDecoder
{
	/** The byte given by the two hex digits at data[offset] and data[offset + 1]. */
	static byte decodeByte(byte[] data, int offset)
	{
		return (byte) (Character.digit(data[offset], 16) << 4 | Character.digit(data[offset + 1], 16));
	}
}
