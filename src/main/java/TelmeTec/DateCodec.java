package TelmeTec;

/** A record field read and written as a DER GeneralizedTime (tag 24), its content kept as read. */
class DateCodec extends FilterBase
{
	DateCodec()
	{
		headerTag = 24;
	}
}
