package TelmeTec;

/** A unit of work with a result of type R and a parameter of type P. */
public interface Task<R, P> {
}
