package TelmeTec;

/** Second name of StringUtil; its static members are inherited. */
public class StringUtils extends StringUtil {
}
