package TelmeTec;

/**
 * Looks up SQL functions by name.
 */
public interface FunctionSource {

	Function find(String name) throws Exception;
}
