package TelmeTec;

/**
 * Receives the rows of a child operation (MetadataWriter.execute gives them to onItem,
 * readSchema to onEntity).
 */
public interface EntityListener {
	default void onItem(AuthContext item) throws OperationException {
	}

	default void onEntity(AuthContext entity) throws ConnectorException {
	}
}
