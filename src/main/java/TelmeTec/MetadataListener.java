package TelmeTec;

/**
 * XML events of PropertyList. Text is handed to fetchTableFeed as it stands in the document.
 */
public interface MetadataListener {
	void onStartElement(String namespace, String name, String qname, boolean hasChildren);

	void onEndElement(String namespace, String name, String qname, boolean hasChildren);

	void fetchTableFeed(String text);

	default void onNamespace(String prefix, String uri) {
	}

	default void onDoctype(String docType) {
	}

	default void onStartDocument(String docType) {
	}

	default void onText(String text) {
	}

	default void onEndTag(String text) {
	}

	default void onAttributeList(String qname, String[] names) {
	}

	default void onAttributes(String qname, String[] names) {
	}

	default void onArrayValue(String source, String[] values) {
	}

	default void onEntityRef(int code, String name) {
	}

	default void onError(int code, String message) {
	}

	default void onIndexedValue(int index, String value) {
	}

	default void onSkippedEntity(String reference) {
	}

	default void onPair(String name, String value) {
	}

	default void validateUrl(String url) {
	}

	default void urlEncode(String value) {
	}

	default void urlDecode(String value) {
	}

	default void extractErrorMessage(String a, String b) {
	}

	default void setCharset(String charset) {
	}
}
