package TelmeTec;

/** A certificate of a store with its subject; flagged marks one that has a private key. */
class CertificateEntry
{
	Certificate certificate;
	String subject;
	boolean flagged;
}
