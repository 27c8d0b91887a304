package TelmeTec;

import java.util.ArrayList;

/**
 * An operation the engine runs as a procedure, which may be handed the connections of its script.
 */
public interface ScriptOperation extends ConnectorProvider {
	void setConnections(ArrayList<AuthContext> connections);

	void setConnection(AuthContext connection);
}
