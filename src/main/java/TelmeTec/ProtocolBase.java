package TelmeTec;

/**
 * Common base of the protocol handler interfaces.
 */
public interface ProtocolBase {
}
