package TelmeTec;

import java.util.Vector;

/**
 * A settings node whose values come from elsewhere; prefix is the name it answers under.
 */
abstract class SettingsProvider extends SettingsNode {

	protected String prefix;

	public abstract SettingsNode child(String name, boolean add);

	public abstract String getValue(String key, boolean decrypt) throws ServiceException;

	public abstract void setValue(String key, String value) throws ServiceException;

	public abstract Vector list(String filter, boolean decrypt);
}
