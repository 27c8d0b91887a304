package TelmeTec;

/** Base of the tables of SSH channel-request field formats. */
class ChannelFormatBase
{
}
