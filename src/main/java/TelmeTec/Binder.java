package TelmeTec;

/**
 * Binds values into a statement before a result set fetches its next page.
 */
public interface Binder {

	void bind() throws Exception;
}
