package TelmeTec;

/**
 * Base of the functions that stand for an operator (such as "+" or "||"): a concatenation gives
 * text, any other operation a number.
 */
public abstract class OperationFunction implements Function {
}
