package TelmeTec;

/**
 * One Property element of a PropertyList2.
 */
class PropertyItem extends ConfigItem {

	PropertyItem(String owner, ConfigDocument doc, int feature) {
		super(owner, doc, feature);
	}
}
