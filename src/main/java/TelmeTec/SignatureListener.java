package TelmeTec;

/** Events of XmlSignature. */
public interface SignatureListener
{
	void onError(int code, String message);

	void onSignatureInfo(String signatureId, boolean certFound);

	void onStatus(String message);

	void onProgress(long phase, int min, int max, boolean[] parms);
}
