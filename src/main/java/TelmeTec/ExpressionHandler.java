package TelmeTec;

/**
 * Evaluates an expression column; its target is the expression whose columns must be bound
 * first.
 */
public class ExpressionHandler {

	private final Item target;

	public ExpressionHandler(Item target) {
		this.target = target;
	}

	public Item getTarget() {
		return target;
	}
}
