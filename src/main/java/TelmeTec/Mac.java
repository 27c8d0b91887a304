package TelmeTec;

/**
 * A message authentication code of a provider whose output length can be chosen.
 */
public interface Mac
{
	void setLength(int macLength) throws CipherException;

	int getLength() throws CipherException;
}
