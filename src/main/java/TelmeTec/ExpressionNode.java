package TelmeTec;

/** An expression node of a query plan: a column, literal or operation of the statement model, or a plan node over them. */
public interface ExpressionNode extends Node
{
}
