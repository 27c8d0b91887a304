package TelmeTec;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Outputs the items of a JSON reply at a row path (read as ResponseParser reads them, nested values
 * as JSON text): each item is handed to the handler (a ConnectorTask) while it is the context's
 * current row and is then pushed; then the handler gets all the items, and, as a ConnectorAction,
 * finishes the output.
 */
public class JsonConnector implements RowListener {
	private final ConnectorContext context;
	private Object handler = null;
	private final ArrayList<AuthContext> items = new ArrayList<AuthContext>();

	public JsonConnector(ConnectorContext context) {
		this.context = context;
	}

	public void setHandler(Object handler) {
		this.handler = handler;
	}

	public void process(String json, String rowPath) throws ConnectorException {
		ResponseParser parser = new ResponseParser(context);
		parser.setHandler(this);
		parser.setFlatten(false);
		parser.pushAll = true;
		parser.parse(json, new Hashtable(), rowPath, true);
		if (handler instanceof ConnectorTask)
			((ConnectorTask)handler).handleMessages(items);
		if (handler instanceof ConnectorAction)
			((ConnectorAction)handler).finish(context);
	}

	@Override
	public void onRow(ConnectorContext context) throws ScriptException {
		AuthContext item = new ConnectionProperties();
		item.copyFrom((AuthContext)context.currentRow());
		items.add(item);
		if (handler instanceof ConnectorTask)
			((ConnectorTask)handler).handleMessage(item);
		context.push();
	}
}
