package TelmeTec;

import java.nio.file.Paths;

/**
 * File path and markup text helpers.
 */
class PathUtil
{

	/**
	 * Joins a directory and a relative path; without a directory the path is returned as it is.
	 */
	public static String combine(String directory, String path)
	{

		if (directory == null || directory.length() == 0)
			return path;

		return Paths.get(directory, path).toString();

	}

	public static String escapeXml(String text)
	{

		if (text == null)
			return "";

		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");

	}

}
