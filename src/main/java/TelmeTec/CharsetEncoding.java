package TelmeTec;

/**
 * A TDS collation: its five wire bytes and the encoding of character data in its code page.
 */
public interface CharsetEncoding
{
	byte[] getHeaderBytes();

	byte[] encodeName(String value) throws ProtocolException;
}
