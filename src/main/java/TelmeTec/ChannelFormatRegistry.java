package TelmeTec;

import java.util.Hashtable;

/** Registers SSH channel-request field formats under their "request:field" keys. */
class ChannelFormatRegistry
{
	static void register(Hashtable formats, String key, String format)
	{
		formats.put(key, format);
	}
}
