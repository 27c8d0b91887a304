package TelmeTec;

/** Receives the encrypted content octets that a ContentInfoParser streams out. */
interface EncryptionSink
{
	void write(byte[] buffer, int offset, int length);
}
