package TelmeTec;

/** DateFormatter under the name its parsing callers use; parse and format are inherited. */
public class DateParser extends DateFormatter {
	public static DateFormatter defaults() {
		return getDefault();
	}
}
