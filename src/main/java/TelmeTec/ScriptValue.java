package TelmeTec;

/** A value a script holds. */
public interface ScriptValue {
	Object getValue();
}
