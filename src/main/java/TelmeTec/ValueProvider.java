package TelmeTec;

/**
 * Supplies named values to a running script or provider.
 */
public interface ValueProvider {

	Object getValue(String name) throws Exception;
}
