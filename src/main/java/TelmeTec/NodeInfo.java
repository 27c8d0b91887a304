package TelmeTec;

/**
 * The naming part of a PathNode, which nodes may share until one changes it: namespace, prefix,
 * local name, the label (the name with its prefix, "p:name"), an optional id and the value.
 */
class NodeInfo {
	String namespace;
	String value;
	String prefix;
	String name;
	String label;
	String id;

	NodeInfo() {
		this(null, null, null, null);
	}

	NodeInfo(NodeInfo other) {
		this(other == null ? null : other.namespace, other == null ? null : other.value, other == null ? null : other.prefix, other == null ? null : other.name);
		id = other == null ? null : other.id;
	}

	NodeInfo(String namespace, String prefix, String name) {
		this(namespace, null, prefix, name);
	}

	NodeInfo(String namespace, String value, String prefix, String name) {
		this.namespace = namespace;
		this.value = value;
		this.prefix = prefix;
		setName(name);
	}

	void setName(String name) {
		this.name = name;
		label = prefix == null || prefix.length() == 0 || name == null ? name : prefix + ":" + name;
	}

	void setId(String id) {
		this.id = id;
	}

	/** The id when one is set, else the label. */
	String getKey() {
		return id != null ? id : label;
	}

	/** A path step matches the local name or the label. */
	boolean matches(String step) {
		return step.equals(name) || step.equals(label);
	}
}
