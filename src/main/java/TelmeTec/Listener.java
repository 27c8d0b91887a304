package TelmeTec;

/**
 * Base of the callback interfaces a connection hands its events to.
 */
public interface Listener {
}
