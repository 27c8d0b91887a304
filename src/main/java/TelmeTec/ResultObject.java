package TelmeTec;

/** A result a ResultFactory makes for a script's execution context. */
public interface ResultObject
{
}
