package TelmeTec;

/** A record field read and written as a DER OCTET\ STRING (tag 4), its content kept as read. */
class BlobCodec extends FilterBase
{
	BlobCodec()
	{
		headerTag = 4;
	}
}
