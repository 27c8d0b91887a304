package TelmeTec;

/** An expression node of a column, as the tree rewriter passes it on. */
public interface ExpressionNode
{
}
