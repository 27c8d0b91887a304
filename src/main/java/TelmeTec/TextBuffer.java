package TelmeTec;

/** The same text buffer as TextBuffer2, under the name the MIME and namespace code use. */
public class TextBuffer extends TextBuffer2
{
	public byte[] toBytes() { return getBytes(); }
}
