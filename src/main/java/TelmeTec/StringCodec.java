package TelmeTec;

/** A record field read and written as a DER UTF8String (tag 12), its content kept as read. */
class StringCodec extends FilterBase
{
	StringCodec()
	{
		headerTag = 12;
	}
}
