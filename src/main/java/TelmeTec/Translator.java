package TelmeTec;

/** Gives the displayed text of a message in a scope. */
public interface Translator {
	String translate(String scope, String text);
}
