package TelmeTec;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** A point in time for OpenPGP packets, and its text form. */
class PgpDate {
	private final Date date;

	public PgpDate(Date date) {
		this.date = date;
	}

	/** Now. */
	public static PgpDate now() {
		return new PgpDate(new Date());
	}

	public Date getDate() {
		return date;
	}

	/** The date in a SimpleDateFormat pattern, English month names. */
	public static String format(Date date, String format) {
		return new SimpleDateFormat(format, Locale.ENGLISH).format(date);
	}
}
