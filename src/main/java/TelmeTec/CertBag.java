package TelmeTec;

/** A PKCS#12 certBag value (a SEQUENCE), kept as read. */
class CertBag extends EncodableBase
{
	CertBag()
	{
		tag = 0x30;
	}
}
