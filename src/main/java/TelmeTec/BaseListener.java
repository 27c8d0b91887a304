package TelmeTec;

/**
 * Common base of the event listener interfaces.
 */
public interface BaseListener {
}
