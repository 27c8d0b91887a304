package TelmeTec;

import java.nio.charset.Charset;

/**
 * The Windows code page of a collation's locale id (LCID), by its primary language.
 */
class CharsetResolver
{
	private static final int[][] CODE_PAGES = {
		{ 0x04, 936 }, { 0x11, 932 }, { 0x12, 949 }, { 0x1E, 874 }, { 0x2A, 1258 },
		{ 0x19, 1251 }, { 0x02, 1251 }, { 0x22, 1251 }, { 0x23, 1251 }, { 0x2F, 1251 },
		{ 0x05, 1250 }, { 0x0E, 1250 }, { 0x15, 1250 }, { 0x18, 1250 }, { 0x1A, 1250 }, { 0x1B, 1250 }, { 0x1C, 1250 }, { 0x24, 1250 },
		{ 0x08, 1253 }, { 0x1F, 1254 }, { 0x0D, 1255 }, { 0x01, 1256 }, { 0x20, 1256 }, { 0x29, 1256 },
		{ 0x25, 1257 }, { 0x26, 1257 }, { 0x27, 1257 } };

	public static Charset resolve(int lcid)
	{
		int codePage = 1252;

		for (int[] entry : CODE_PAGES) {
			if (entry[0] == (lcid & 0x3FF)) {
				codePage = entry[1];
			}
		}

		// Chinese of Taiwan and Hong Kong is Big5, not the GBK of the other Chinese locales
		if (codePage == 936 && (lcid == 0x404 || lcid == 0xC04 || lcid == 0x1404)) {
			codePage = 950;
		}

		return Charset.forName((codePage >= 1250 ? "windows-" : "MS") + codePage);
	}
}
