package TelmeTec;

/**
 * JSON events of JsonStreamReader: a name for the root ("json"), for each member and "" for each
 * array item, the matching end in reverse order; scalar tokens go to fetchTableFeed as written.
 */
public interface ODataMetadataHandler {
	void onJsonName(String name);

	void onJsonEndName(String name);

	void fetchTableFeed(String text);

	/** the value of the name last given is an array, also one without items */
	default void onJsonArray() {
	}
}
