package TelmeTec;

/** What a directory server's schema supports: objectGUID and objectSid values given as text. */
public class DirectorySchema
{
	private final boolean guid;
	private final boolean sid;

	public DirectorySchema(boolean guid, boolean sid)
	{
		this.guid = guid;
		this.sid = sid;
	}

	public boolean supportsGuid() { return guid; }
	public boolean supportsSid() { return sid; }
}
