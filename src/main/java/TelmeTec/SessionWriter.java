package TelmeTec;

/**
 * Writer side of a session's metadata exchange, bound to its reader (ClientSession.createWriter).
 */
public class SessionWriter {
	private SessionReader reader;

	public SessionWriter(SessionReader reader) throws MetadataException {
		this.reader = reader;
	}
}
