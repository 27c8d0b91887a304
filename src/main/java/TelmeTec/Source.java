package TelmeTec;

import java.util.List;

/**
 * A destination that statements write rows into.
 */
abstract class Source {

	public abstract void close() throws Exception;

	/** Prepares a statement whose rows come with executeWithParams. */
	public abstract void execute(Statement statement) throws Exception;

	/** Runs a statement with the given parameters and gives the number of rows it changed. */
	public abstract UpdateCountResult executeWithParams(Statement statement, List params, int options) throws Exception;

	/** Ends the writing; the rows written so far are kept. */
	public abstract void reset() throws Exception;
}
