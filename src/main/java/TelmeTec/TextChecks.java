package TelmeTec;

/** Third name of StringUtil; its static members are inherited. */
public class TextChecks extends StringUtil {
}
