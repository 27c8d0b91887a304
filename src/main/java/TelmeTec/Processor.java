package TelmeTec;

/** Runs tasks whose parameter has the type P; a processor may hand them on to a delegate. */
public interface Processor<P> {

	<R> void process(Task<R, P> task) throws Exception;

	Processor<P> getDelegate();
}
