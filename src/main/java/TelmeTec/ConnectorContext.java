package TelmeTec;

import java.util.Hashtable;

/**
 * The context an operation runs in; MetadataWriter holds its members.
 */
public class ConnectorContext extends MetadataWriter {
	public ConnectorContext(AuthContext inputs, Hashtable<String, Object> attributes) {
		super(inputs, attributes);
	}
}
