package TelmeTec;

/** Events of an EnvelopedDataDecryptor: each recipient found, and the detail of a failure. */
public interface DecryptListener
{
	void onRecipientInfo(String issuer, String serialNumber, String algorithm);

	void onError(int code, String description);
}
