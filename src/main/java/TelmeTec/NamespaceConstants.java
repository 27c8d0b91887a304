/*
 * String constants: namespace declaration snippets, each pairing a formatter prefix with a
 * namespace name, plus text forms for true, false and an empty value. The snippets are kept
 * verbatim, including their spacing and their mix of quoted and unquoted attribute values, so code
 * that compares them by exact text depends on these forms.
 */
package TelmeTec;

public class NamespaceConstants {
	public final static String PATH = "<ns prefix='Path'           name='http://www.rssbus.com/formatters/path' />";
	public final static String DATE = "<ns prefix='Date'           name=http://www.rssbus.com/formatters/date />";
	public final static String HTML = "<ns prefix=HTML             name=http://www.rssbus.com/formatters/html />";
	public final static String MISCELLANEOUS = "<ns prefix=Miscellaneous    name=http://www.rssbus.com/formatters/misc />";
	public final static String MATH = "<ns prefix=Math             name=http://www.rssbus.com/formatters/math />";
	public final static String STRING = "<ns prefix=String         name=http://www.rssbus.com/formatters/string />";
	/**
	 * Holds the same text as STRING.
	 */
	public final static String STRING_COPY = "<ns prefix=String         name=http://www.rssbus.com/formatters/string />";
	public final static String GRAPHIC = "<ns prefix='Graphic'    name='http://www.rssbus.com/formatters/graphics' />";
	public final static String JSON = "<ns prefix='JSON'             name='http://www.rssbus.com/formatters/json' />";
	public final static String CHART = "<ns prefix='Chart'          name='http://www.rssbus.com/ns?GChartFormatter/v1'/>";
	public final static String FEED = "<ns prefix='Feed' name='http://www.rssbus.com/ns?FeedFormatter/v1'/>";
	/**
	 * The boolean and empty values are stored as plain strings.
	 */
	public final static String TRUE_VALUE = "true";
	public final static String FALSE_VALUE = "false";
	public final static String EMPTY_VALUE = "";
}
