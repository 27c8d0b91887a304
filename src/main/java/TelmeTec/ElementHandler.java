package TelmeTec;

/** A script element: it runs in a context, and shows itself to a visitor (such as a CodeWriter). */
public interface ElementHandler {

	void execute(ExecutionContext ctx) throws TransformException;

	void visit(Visitor v) throws TransformException;
}
