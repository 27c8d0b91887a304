package TelmeTec;

import java.util.List;

/**
 * A named-property bag, such as a connection's connection-string properties.
 */
public interface PropertyHolder {

	String getProperty(String key);

	void setProperty(String key, String value);

	List<String> getKeys();
}
