package TelmeTec;

import java.util.regex.Pattern;

/**
 * Name patterns: '*' stands for any run of characters; case is ignored.
 */
class Wildcards {

	static boolean matches(String value, String pattern) {
		return value != null && Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE).matcher(value).matches();
	}
}
