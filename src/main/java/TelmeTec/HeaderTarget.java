package TelmeTec;

/** The header fields a MimeFieldSet copies into. */
public class HeaderTarget
{
	public byte[] primary, secondary, tertiary, quaternary, extra, extraTwo, extraThree, extraFour;
}
