package TelmeTec;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A point in time that formats with .NET-style patterns: custom ones (yyyy, MM, MMM, dd, ddd, HH,
 * hh, mm, ss, fff, FFF, tt, zzz, K, quoted text) and the one-letter standard ones (d, D, f, F, g,
 * G, o, r, s, t, T, u), plus "file" for a Windows file time. It parses ISO-8601 and SQL date-time
 * text, "/Date(ms)/", US dates, times of day and the text of java.util.Date.toString.
 */
public class DateFormatter implements Comparable<DateFormatter>
{
	private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String[] STANDARD = { "d", "MM/dd/yyyy", "D", "dddd, dd MMMM yyyy",
		"f", "dddd, dd MMMM yyyy HH:mm", "F", "dddd, dd MMMM yyyy HH:mm:ss", "g", "MM/dd/yyyy HH:mm",
		"G", "MM/dd/yyyy HH:mm:ss", "o", "yyyy-MM-dd'T'HH:mm:ss.fffffffK", "s", "yyyy-MM-dd'T'HH:mm:ss",
		"t", "HH:mm", "T", "HH:mm:ss", "r", "ddd, dd MMM yyyy HH:mm:ss 'GMT'", "u", "yyyy-MM-dd HH:mm:ss'Z'" };
	private static final Pattern ISO = Pattern.compile(
		"(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");
	private static final Pattern US = Pattern.compile(
		"(\\d{1,2})/(\\d{1,2})/(\\d{4})(?:\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?\\s*([AaPp][Mm])?)?");
	private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?\\s*([AaPp][Mm])?");
	private static final Pattern JSON = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");

	private long millis;

	public DateFormatter() { millis = System.currentTimeMillis(); }
	public DateFormatter(Date d) { millis = d.getTime(); }

	public static DateFormatter now() { return new DateFormatter(); }
	public static DateFormatter getInstance() { return new DateFormatter(); }
	public static DateFormatter getDefault() { return new DateFormatter(); }

	public Date getValue() { return new Date(millis); }
	public Date toDate() { return getValue(); }

	public void addDays(int days) { millis += days * 86400000L; }
	public void addMinutes(int minutes) { millis += minutes * 60000L; }

	public int compareTo(DateFormatter other) { return Long.compare(millis, other.millis); }

	public int getYear() { return local().get(Calendar.YEAR); }
	/** The month, 1 to 12. */
	public int getMonth() { return local().get(Calendar.MONTH) + 1; }
	public int getDay() { return local().get(Calendar.DAY_OF_MONTH); }
	public int getHour() { return local().get(Calendar.HOUR_OF_DAY); }
	public int getMinute() { return local().get(Calendar.MINUTE); }
	public int getSecond() { return local().get(Calendar.SECOND); }

	private Calendar local()
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c;
	}

	@Override
	public String toString() { return format(DEFAULT_FORMAT); }

	public String format(String pattern) { return format(pattern, false); }

	/** Formats in local time, or in UTC when utc is set (r and u are always UTC). */
	public String format(String pattern, boolean utc)
	{
		if (pattern == null || pattern.length() == 0)
			pattern = DEFAULT_FORMAT;
		if (pattern.equalsIgnoreCase("file"))
			return Long.toString((millis + 11644473600000L) * 10000L);
		if (pattern.length() == 1)
		{
			utc |= "ru".indexOf(pattern.toLowerCase()) >= 0;
			for (int i = 0; i < STANDARD.length; i += 2)
				if (STANDARD[i].equals(pattern) || (pattern.equals("R") && STANDARD[i].equals("r")))
					pattern = STANDARD[i + 1];
		}
		Calendar c = utc ? Calendar.getInstance(TimeZone.getTimeZone("UTC")) : Calendar.getInstance();
		c.setTimeInMillis(millis);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < pattern.length(); )
		{
			char ch = pattern.charAt(i);
			int n = 1;
			while (i + n < pattern.length() && pattern.charAt(i + n) == ch)
				n++;
			if (ch == '\'' || ch == '"')
			{
				int end = pattern.indexOf(ch, i + 1);
				if (end < 0)
					end = pattern.length();
				out.append(pattern, i + 1, end);
				i = end + 1;
				continue;
			}
			if (ch == '\\' || ch == '%')
			{
				if (ch == '\\' && i + 1 < pattern.length())
					out.append(pattern.charAt(i + 1));
				i += ch == '\\' ? 2 : 1;
				continue;
			}
			switch (ch)
			{
				case 'y': out.append(pad(n <= 2 ? c.get(Calendar.YEAR) % 100 : c.get(Calendar.YEAR), n)); break;
				case 'M': out.append(n <= 2 ? pad(c.get(Calendar.MONTH) + 1, n) : name(c, Calendar.MONTH, n)); break;
				case 'd': out.append(n <= 2 ? pad(c.get(Calendar.DAY_OF_MONTH), n) : name(c, Calendar.DAY_OF_WEEK, n)); break;
				case 'H': out.append(pad(c.get(Calendar.HOUR_OF_DAY), Math.min(n, 2))); break;
				case 'h': out.append(pad(c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR), Math.min(n, 2))); break;
				case 'm': out.append(pad(c.get(Calendar.MINUTE), Math.min(n, 2))); break;
				case 's': out.append(pad(c.get(Calendar.SECOND), Math.min(n, 2))); break;
				case 'f':
				case 'F':
					String digits = (pad(c.get(Calendar.MILLISECOND), 3) + "0000").substring(0, Math.min(n, 7));
					if (ch == 'F' && (digits = digits.replaceAll("0+$", "")).isEmpty() && out.length() > 0 && out.charAt(out.length() - 1) == '.')
						out.setLength(out.length() - 1);
					out.append(digits);
					break;
				case 't': out.append((c.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM").substring(0, Math.min(n, 2))); break;
				case 'K':
				case 'z':
					int offset = (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 60000;
					if (ch == 'K' && utc)
					{
						out.append('Z');
						break;
					}
					out.append(offset < 0 ? '-' : '+');
					offset = Math.abs(offset);
					out.append(ch == 'z' && n == 1 ? Integer.toString(offset / 60) : pad(offset / 60, 2));
					if (ch == 'K' || n >= 3)
						out.append(':').append(pad(offset % 60, 2));
					break;
				default:
					for (int k = 0; k < n; k++)
						out.append(ch);
			}
			i += n;
		}
		return out.toString();
	}

	private static String pad(int value, int width)
	{
		StringBuilder s = new StringBuilder(Integer.toString(value));
		while (s.length() < width)
			s.insert(0, '0');
		return s.toString();
	}

	private static String name(Calendar c, int field, int n)
	{
		return c.getDisplayName(field, n == 3 ? Calendar.SHORT : Calendar.LONG, Locale.US);
	}

	/** Reads the date-time forms listed at the top; anything else is an IllegalArgumentException. */
	public static DateFormatter parse(String text)
	{
		String s = text.trim();
		DateFormatter result = new DateFormatter();
		Matcher m;
		try
		{
			if ((m = JSON.matcher(s)).matches())
				result.millis = Long.parseLong(m.group(1));
			else if ((m = ISO.matcher(s)).matches())
				result.millis = build(num(m, 1), num(m, 2), num(m, 3), num(m, 4), num(m, 5), num(m, 6), m.group(7), null, m.group(8));
			else if ((m = US.matcher(s)).matches())
				result.millis = build(num(m, 3), num(m, 1), num(m, 2), num(m, 4), num(m, 5), num(m, 6), m.group(7), m.group(8), null);
			else if ((m = TIME.matcher(s)).matches())
			{
				Calendar today = Calendar.getInstance();
				result.millis = build(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH),
					num(m, 1), num(m, 2), num(m, 3), m.group(4), m.group(5), null);
			}
			else
				result.millis = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(s).getTime();
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("String was not recognized as a valid DateTime: " + text);
		}
		return result;
	}

	private static int num(Matcher m, int group)
	{
		return m.group(group) == null ? 0 : Integer.parseInt(m.group(group));
	}

	private static long build(int year, int month, int day, int hour, int minute, int second, String fraction, String ampm, String zone)
	{
		if (ampm != null)
			hour = hour % 12 + (ampm.equalsIgnoreCase("pm") ? 12 : 0);
		Calendar c = zone == null ? Calendar.getInstance() : Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.setLenient(false);
		c.set(year, month - 1, day, hour, minute, second);
		c.set(Calendar.MILLISECOND, fraction == null ? 0 : Integer.parseInt((fraction + "00").substring(0, 3)));
		long t = c.getTimeInMillis();
		if (zone != null && !zone.equals("Z"))
		{
			String z = zone.replace(":", "");
			int minutes = Integer.parseInt(z.substring(1, 3)) * 60 + (z.length() > 3 ? Integer.parseInt(z.substring(3, 5)) : 0);
			t -= (z.charAt(0) == '-' ? -minutes : minutes) * 60000L;
		}
		return t;
	}
}
