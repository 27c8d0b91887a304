package TelmeTec;

/**
 * An item of a configuration document: the element selected when it was made, under its owner's
 * name; feature is what the owner reads it for.
 */
class ConfigItem {

	protected final String owner;
	protected final int feature;
	private final String itemPath;

	ConfigItem(String owner, ConfigDocument doc, int feature) {
		this.owner = owner;
		this.feature = feature;
		this.itemPath = doc.getXPath();
	}

	/** The XPath of the item's element. */
	String getItemPath() {
		return itemPath;
	}
}
