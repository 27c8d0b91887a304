package TelmeTec;

/** A record field read and written as a DER INTEGER (tag 2), its content kept as read. */
class NumberCodec extends FilterBase
{
	NumberCodec()
	{
		headerTag = 2;
	}
}
