package TelmeTec;

/**
 * An operation the engine or a context runs in place of a script: execute(context) is the entry.
 * The providers name their entry differently (run, authenticate, sendMoveRequest, execute with a
 * MetadataWriter); the defaults pass the call on until the one a provider overrides.
 */
public interface ConnectorProvider {

	default void execute(ConnectorContext context) throws Exception {
		run(context);
	}

	default void run(ConnectorContext context) throws Exception {
		authenticate(context);
	}

	default void authenticate(ConnectorContext context) throws Exception {
		sendMoveRequest(context);
	}

	default void sendMoveRequest(ConnectorContext context) throws Exception {
		execute((MetadataWriter) context);
	}

	default void execute(MetadataWriter context) throws Exception {
		throw new ConnectorException("ConnectorProvider", getClass().getName() + " has no entry point.");
	}

	default String getInfo() {
		return getDescription();
	}

	default String getDescription() {
		return "";
	}
}
