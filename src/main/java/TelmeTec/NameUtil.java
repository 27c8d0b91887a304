package TelmeTec;

/** Table and column name helpers. */
public class NameUtil {
	/** Trims a name and strips its identifier quotes. */
	public static String normalize(String name) {
		return name == null ? null : StringUtil.unquote(name.trim());
	}
}
