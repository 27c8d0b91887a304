package TelmeTec;

/** A visitor that writes the code the script elements stand for. */
public class CodeWriter extends Visitor {

	private final StringBuilder code = new StringBuilder();

	public CodeWriter append(String text) {
		code.append(text);
		return this;
	}

	public CodeWriter newLine() {
		return append("\n");
	}

	public CodeWriter endStatement() {
		return append(";").newLine();
	}

	/** A comment naming the element and its position in the script. */
	public CodeWriter lineInfo(PathNode element) {
		return append("// " + element.getName() + " at " + element.position);
	}

	/** A new object of the class, made from the texts of the expressions. */
	public CodeWriter appendCall(String className, Expression... args) {
		append("new " + className + "(");
		for (int i = 0; i < args.length; i++) {
			append((i > 0 ? ", " : "") + "\"" + args[i].getText().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
		}
		return append(")");
	}

	/** The running context. */
	public CodeWriter appendContext() {
		return append("ctx");
	}

	@Override
	public String toString() {
		return code.toString();
	}
}
