package TelmeTec;

/**
 * The service "language.service" of a context: the connections a script names. "_connection" is
 * the data source's connection, as the settings its requests are made with (url, token, proxy).
 */
public class LanguageService {
	private final MetadataWriter context;

	public LanguageService(MetadataWriter context) {
		this.context = context;
	}

	public AuthContext getConnection(String name) throws ScriptException {
		if (!"_connection".equalsIgnoreCase(name))
			throw new ScriptException("LanguageService", "Unknown connection: " + name + ".");
		AuthContext item = new ConnectionProperties();
		ConnectorUtil.applyProperties(context, item, null);
		return item;
	}
}
