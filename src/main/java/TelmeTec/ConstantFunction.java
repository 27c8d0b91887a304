package TelmeTec;

/** A function of the expression evaluator, known by its id, that reports a code. */
abstract class ConstantFunction {

	protected final int functionId;

	public ConstantFunction(int functionId) {
		this.functionId = functionId;
	}

	protected abstract Object evaluate(String[] args) throws EvaluationException;

	public abstract int getCode();
}
