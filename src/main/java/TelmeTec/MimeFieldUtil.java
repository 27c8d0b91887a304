package TelmeTec;

/** Finishing of header targets. */
public class MimeFieldUtil
{
	/** Gives each field that was not copied an empty value, so that readers need no null checks. */
	public static void postProcess(HeaderTarget t)
	{
		byte[] none = new byte[0];
		if (t.primary == null) t.primary = none;
		if (t.secondary == null) t.secondary = none;
		if (t.tertiary == null) t.tertiary = none;
		if (t.quaternary == null) t.quaternary = none;
		if (t.extra == null) t.extra = none;
		if (t.extraTwo == null) t.extraTwo = none;
		if (t.extraThree == null) t.extraThree = none;
		if (t.extraFour == null) t.extraFour = none;
	}
}
