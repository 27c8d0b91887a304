package TelmeTec;

import java.util.Vector;

/** Walks the elements of a script; this base keeps the tags it is shown, in order. */
public class Visitor {

	private final Vector<String> tags = new Vector<String>();

	public Visitor visitElement(PathNode element) {
		tags.add(element.getName());
		return this;
	}

	public Visitor endVisit() {
		return this;
	}

	public void visitTag(String tag) {
		tags.add(tag);
	}

	public void unsupported(String tag) throws ScriptFailureException {
		throw new ScriptFailureException(tag, tag + " is not supported here.");
	}

	public Vector<String> getTags() {
		return tags;
	}
}
