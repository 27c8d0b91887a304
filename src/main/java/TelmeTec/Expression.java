package TelmeTec;

import java.util.Vector;

/**
 * A text of a script element with references in brackets: "[attr]" reads an attribute of the
 * current item, "[item.attr]" one of a named item, and "| name(arg, ...)" after the reference runs
 * the value through formatters, one after the other ("[price | rjust(8)]").
 */
public class Expression {

	private final Vector<Object> parts = new Vector<Object>();
	private final PathNode source;
	private final String text;

	public Expression(String text, PathNode source) throws ParseException {
		this.source = source;
		this.text = text;
		int pos = 0;
		while (pos < text.length()) {
			int open = text.indexOf('[', pos);
			int close = open < 0 ? -1 : text.indexOf(']', open);
			if (close < 0) {
				parts.add(text.substring(pos));
				break;
			}
			parts.add(text.substring(pos, open));
			parts.add(reference(text.substring(open + 1, close)));
			pos = close + 1;
		}
	}

	private ValueFormatter reference(String ref) throws ParseException {
		String[] steps = ref.split("\\|");
		ValueFormatter vf = new ValueFormatter();
		String name = steps[0].trim();
		int dot = name.indexOf('.');
		vf.firstPart = new Expression(name.substring(dot + 1), source);
		vf.secondPart = dot < 0 ? null : new Expression(name.substring(0, dot), source);
		if (steps.length == 1) {
			vf.parts.add(new FormatStep(null, null));
		}
		for (int i = 1; i < steps.length; i++) {
			String step = steps[i].trim();
			int paren = step.indexOf('(');
			String inner = paren < 0 ? "" : step.substring(paren + 1, step.lastIndexOf(')')).trim();
			String[] args = inner.length() == 0 ? new String[0] : StringUtil.split(inner, ',');
			for (int a = 0; a < args.length; a++) {
				args[a] = StringUtil.unquote(args[a].trim());
			}
			vf.parts.add(new FormatStep(paren < 0 ? step : step.substring(0, paren).trim(), args));
		}
		return vf;
	}

	public String getText() {
		return text;
	}

	public String evaluate(ExecutionContext ec) throws ScriptFailureException {
		StringBuilder result = new StringBuilder();
		for (Object part : parts) {
			try {
				String value = part instanceof ValueFormatter ? ((ValueFormatter) part).format(ec, source) : (String) part;
				result.append(value == null ? "" : value);
			} catch (ScriptFailureException e) {
				throw e;
			} catch (TransformException e) {
				throw new ScriptFailureException(e.getErrorCode(), e.getMessage());
			}
		}
		return result.toString();
	}
}
