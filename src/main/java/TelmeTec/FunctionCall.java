package TelmeTec;

/** A function call of a column, as the tree rewriter passes it on. */
public interface FunctionCall
{
}
