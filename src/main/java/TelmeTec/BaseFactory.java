package TelmeTec;

/**
 * Creates the protocol handler for a protocol name.
 */
public abstract class BaseFactory {
	public abstract ServerListener create(String type, TraceListener listener) throws ServiceException;
}
