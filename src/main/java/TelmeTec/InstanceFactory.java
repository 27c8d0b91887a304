package TelmeTec;

/**
 * Creates an object of a named class through its no-argument constructor.
 */
public class InstanceFactory {

	public static Object create(String className) throws ConnectorException {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new ConnectorException("InstanceFactory", "Cannot create " + className + ": " + e);
		}
	}
}
