package TelmeTec;

/**
 * A link in the caller chain: each engine knows the object that called it.
 */
public interface ConnectionBase {

	void setCaller(ConnectionBase caller);

	ConnectionBase getCaller();

	/** The next connection up the chain: the one that called this one. */
	default ConnectionBase getParent() {
		return getCaller();
	}
}
