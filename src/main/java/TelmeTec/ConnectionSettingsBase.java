package TelmeTec;

/** Base of the settings trees: their nodes can be copied with clone. */
public class ConnectionSettingsBase implements Cloneable {
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
