/*
 * Base for processors that wrap another processor: process ignores null tasks, hands all others to
 * the subclass's doProcess and rethrows its exceptions unchanged, while getDelegate exposes the
 * wrapped processor.
 */
package TelmeTec;

public abstract class DelegatingProcessor<P> implements Processor<P> {

    Processor<P> delegate;
    
    public DelegatingProcessor(Processor<P> delegate) {
      this.delegate = delegate;
    }

    @Override
    public <R> void process(Task<R, P> p) throws Exception {
      try {
        if (p != null)
          doProcess(p);
      }
      catch(Exception e) {
        throw e;
      }
    }
    protected abstract <R> void doProcess(Task<R, P> p) throws Exception;

    @Override
    public Processor<P> getDelegate() {
      return delegate;
    }
}
