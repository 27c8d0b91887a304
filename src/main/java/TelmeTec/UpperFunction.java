package TelmeTec;

/** SQL UPPER(s): the text in upper case; null stays null. */
public class UpperFunction extends FunctionBase {
	public UpperFunction() {
		super("UPPER", 12, 1, 1);
	}

	@Override
	public Object evaluate(Object[] args) throws Exception {
		checkArguments(args);
		return args[0] == null ? null : ValueConverter.toText(args[0]).toUpperCase();
	}
}
