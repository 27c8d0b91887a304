package TelmeTec;

/**
 * One name=value line of a set element: the value, an Expression, is set on the attribute of the
 * item (the current item when none is named); with a namespace prefix the attribute is "ns:name".
 */
class SetStatement {
	private final String item;
	private final String name;
	private final String value;
	private final PathNode source;

	SetStatement(String item, String name, String value, String namespace, PathNode source) {
		this.item = item;
		this.name = namespace == null || namespace.length() == 0 ? name : namespace + ":" + name;
		this.value = value;
		this.source = source;
	}

	static void execute(SetStatement s, ExecutionContext ec) throws TransformException {
		DataItem target = s.item == null ? ec.getCurrentItem() : ec.getItem(s.item);
		target.setValue(s.name, new Expression(s.value, s.source).evaluate(ec));
	}

	void accept(Visitor v) {
		v.visitTag("rsb:set " + name);
	}
}
