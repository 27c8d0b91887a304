package TelmeTec;

/**
 * Reader side of a session's metadata exchange (ClientSession.createReader). It carries no state.
 */
public class SessionReader {
}
