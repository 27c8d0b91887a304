package TelmeTec;

import java.util.Locale;

/**
 * Value-conversion options of a connection, copied from PROTOTYPE and then set from its
 * properties.
 */
public class ConnectionOptions implements Cloneable {

	public static final ConnectionOptions PROTOTYPE = new ConnectionOptions();

	private Locale locale = Locale.US;
	private boolean replaceInvalidDates = false;
	private boolean convertDatetimeToGmt = false;

	@Override
	public ConnectionOptions clone() {
		try {
			return (ConnectionOptions) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public void setReplaceInvalidDates(boolean value) {
		this.replaceInvalidDates = value;
	}

	public void setConvertDatetimeToGmt(boolean value) {
		this.convertDatetimeToGmt = value;
	}
}
