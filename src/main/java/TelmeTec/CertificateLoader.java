package TelmeTec;

/** A store read from bytes, or from a file, in which certificates are found by name. */
interface CertificateLoader
{
	void load(int dataType, byte[] data, String path);

	CertificateInfo find(String name, byte[] derBytes);
}
