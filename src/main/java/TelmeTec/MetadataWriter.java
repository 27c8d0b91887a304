package TelmeTec;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The context an operation runs in: its input item, its variables (such as "query" and
 * "connection") and the output rows it writes. Values are set on the current output row (a name
 * ending in "#" appends a value); a flush ends the row. A child operation runs in a context of its
 * own, whose rows are returned, or handed one by one to a listener while they become the parent's
 * current row (so the listener may push them on).
 */
public class MetadataWriter {
	protected AuthContext inputs;
	protected Hashtable<String, Object> attributes;
	protected ConnectionProperties current = new ConnectionProperties();
	protected List<AuthContext> rows = new ArrayList<AuthContext>();
	private MetadataWriter parent = null;
	private EntityListener listener = null;
	private boolean schemaListener = false;

	public MetadataWriter(AuthContext inputs, Hashtable<String, Object> attributes) {
		this.inputs = inputs == null ? new ConnectionProperties() : inputs;
		this.attributes = attributes == null ? new Hashtable<String, Object>() : attributes;
	}

	// inputs

	public AuthContext getInputs() {
		return inputs;
	}

	public String getInput(String name) {
		return inputs.get(name);
	}

	public String getInputValue(String name) {
		return inputs.get(name);
	}

	public String getProperty(String name) {
		return inputs.get(name);
	}

	public String getParam(String name) {
		return inputs.get(name);
	}

	public int countOf(String name) {
		return inputs.getCount(name);
	}

	public int getInputCount(String name) {
		return inputs.getCount(name);
	}

	public String getIndexed(String name, int index) {
		return inputs.getValue(name, index);
	}

	public String getInputAt(String name, int index) {
		return inputs.getValue(name, index);
	}

	/** the settings the HTTP requests are made with (timeout, proxy, credentials) */
	public AuthContext getConnection() {
		return inputs;
	}

	public AuthContext getSettings() {
		return inputs;
	}

	public AuthContext getAuthContext() {
		return inputs;
	}

	// variables

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Object getObject(String name) {
		return attributes.get(name);
	}

	public Object getParameter(String name) {
		return attributes.get(name);
	}

	public Object get(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	// output rows

	public void setProperty(String name, String value) {
		current.put(name, value);
	}

	public void setOutput(String name, String value) {
		setProperty(name, value);
	}

	public void put(String name, String value) {
		setProperty(name, value);
	}

	public void addProperty(String name, String value) {
		setProperty(name, value);
	}

	public void setResult(String name, String value) {
		setProperty(name, value);
	}

	public void write(String name, String value) {
		setProperty(name, value);
	}

	/** sets the value at index of a multi-valued name, appending when index is the next one */
	public void setPropertyAt(String name, String value, int index) {
		String key = name.endsWith("#") ? name.substring(0, name.length() - 1) : name;
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < current.getCount(key); i++)
			values.add(current.getValue(key, i));
		while (values.size() <= index)
			values.add("");
		values.set(index, value);
		current.remove(key);
		for (String v : values)
			current.put(key + "#", v);
	}

	public MetadataWriter getWriter() {
		return this;
	}

	/** the row being written */
	public AuthContext nextEntry() {
		return current;
	}

	public AuthContext createEntry() {
		return new ConnectionProperties();
	}

	public ConnectionProperties createProperties() {
		return new ConnectionProperties();
	}

	/** ends the current row: it joins the rows, or goes to the parent's listener */
	public void flush() throws ODataException {
		AuthContext row = current;
		current = new ConnectionProperties();
		if (!row.hasColumnMap())
			return;
		if (parent != null && listener != null)
			parent.deliver(row, listener, schemaListener);
		else
			rows.add(row);
	}

	/** Ends the current output row, as flush. */
	public void pushOutput() throws ProfileException {
		try {
			flush();
		} catch (ODataException e) {
			throw new ProfileException("rsb:profile", e.getMessage());
		}
	}

	public void commit() throws ODataException {
		flush();
	}

	public void endRow() throws ODataException {
		flush();
	}

	public void nextRow() throws ODataException {
		flush();
	}

	public void pushItem() throws ODataException {
		flush();
	}

	public void push() throws ODataException {
		flush();
	}

	/** ends the output: a row still being written joins the rows */
	public void complete() throws ODataException {
		flush();
	}

	public ResultsRow currentRow() {
		return current;
	}

	/** the services of the context: "language.service" gives the connections by name */
	public Object getService(String name) {
		return "language.service".equalsIgnoreCase(name) ? new LanguageService(this) : null;
	}

	public List<AuthContext> getRows() {
		return rows;
	}

	private void deliver(AuthContext row, EntityListener l, boolean schema) throws ODataException {
		ConnectionProperties saved = current;
		current = new ConnectionProperties();
		current.copyFrom(row);
		try {
			if (schema)
				l.onEntity(current);
			else
				l.onItem(current);
		}
		catch (ODataException e) {
			throw e;
		}
		catch (Exception e) {
			throw new ODataException("", StringUtil.exceptionText(e));
		}
		finally {
			current = saved;
		}
	}

	// child operations

	public ConnectionProperties[] execute(ConnectorProvider op, AuthContext item) throws ODataException {
		MetadataWriter child = run(op, item, null, false);
		return child.rows.toArray(new ConnectionProperties[0]);
	}

	public void execute(ConnectorProvider op, AuthContext item, EntityListener l) throws ODataException {
		run(op, item, l, false);
	}

	public void readSchema(ConnectorProvider op, AuthContext item, EntityListener l) throws ODataException {
		run(op, item, l, true);
	}

	public ConnectionProperties[] send(ConnectorProvider op, AuthContext item) throws ODataException {
		return execute(op, item);
	}

	public ConnectionProperties[] sendBatch(ConnectorProvider op, AuthContext item) throws ODataException {
		return execute(op, item);
	}

	public ConnectionProperties[] beginFlow(ConnectorProvider op, AuthContext item) throws ODataException {
		return execute(op, item);
	}

	private MetadataWriter run(ConnectorProvider op, AuthContext item, EntityListener l, boolean schema) throws ODataException {
		ConnectorContext child = new ConnectorContext(item, attributes);
		MetadataWriter writer = child;
		writer.parent = this;
		writer.listener = l;
		writer.schemaListener = schema;
		try {
			op.execute(child);
			child.flush();
		}
		catch (ODataException e) {
			throw e;
		}
		catch (Exception e) {
			throw new ODataException("", StringUtil.exceptionText(e));
		}
		return child;
	}
}
