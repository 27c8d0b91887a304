package TelmeTec;

/** A record field read and written as a DER UTCTime (tag 23), its content kept as read. */
class TimeCodec extends FilterBase
{
	TimeCodec()
	{
		headerTag = 23;
	}
}
