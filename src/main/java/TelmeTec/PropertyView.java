package TelmeTec;

/**
 * A view of a PropertyMap, made by createView.
 */
public class PropertyView {

	private final PropertyMap map;

	public PropertyView(PropertyMap map) {
		this.map = map;
	}
}
