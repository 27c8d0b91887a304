package TelmeTec;

import java.util.ArrayList;

/**
 * Is handed the items a JsonConnector reads: each one while it is the current row, then all of
 * them.
 */
public interface ConnectorTask {
	void handleMessage(AuthContext message) throws ConnectorException;

	void handleMessages(ArrayList<AuthContext> messages) throws ConnectorException;
}
