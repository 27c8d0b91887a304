package TelmeTec;

/** An XML namespace declaration: a prefix bound to a URI. */
class NamespaceBinding {
	private final String prefix;
	private final String uri;

	NamespaceBinding(String prefix, String uri) {
		this.prefix = prefix;
		this.uri = uri;
	}

	String getPrefix() {
		return prefix;
	}

	String getUri() {
		return uri;
	}
}
