package TelmeTec;

/** Checks for zlib (RFC 1950) data. */
public class ZlibUtil
{
	/** True when the first two bytes are a zlib header: deflate method and a check value divisible by 31. */
	public static boolean hasZlibHeader(byte[] data, int offset, int length)
	{
		if (length < 2)
			return false;
		int cmf = data[offset] & 0xff, flg = data[offset + 1] & 0xff;
		return (cmf & 0x0f) == 8 && (cmf >> 4) <= 7 && ((cmf << 8) | flg) % 31 == 0;
	}
}
