/*
 * Tests whether an attribute value consists only of whitespace. It returns the first parameter
 * (default "true") when the value has at least one character and every character is whitespace.
 * Otherwise it returns the second parameter (default "false"). A null or short parameter array
 * falls back to those defaults.
 */
package TelmeTec;

public class IsSpaceFormatter extends AttributeFormatter implements Formatter {
  @Override
  public String getDescription() {
    return "<rsb:info title='[rss:attr | isspace([ifspace][, ifnotspace])]' desc='Return true (or ifspace) if there are only white-space characters in the attribute value and there is at least one character, false (or ifnotspace) otherwise.'>" +
      "<ns prefix=String         name=http://formatters.example/formatters/string /><input name='ifspace' desc='The optional value returned if the attribute value is a space.' default= 'true' /><input name='ifnotspace' desc='The optional value returned if the attribute value is not a space.' default= 'false' /><output desc='The string true/false or ifspace/ifnotspace as described.'/>" +
      "</rsb:info>";
  }

  @Override
  public String format(String value, String[] parms) throws DriverException {
    String ifspace = "true";
    if (parms != null && parms.length > 0) {
      ifspace = parms[0];
    }

    String ifnotspace = "false";
    if (parms != null && parms.length > 1) {
      ifnotspace = parms[1];
    }

    // A null or empty value counts as not whitespace, so at least one character is required.
    if (StringUtil.isNullOrEmpty(value)) {
      return ifnotspace;
    }

    // Example: "  \t" returns ifspace, while " a" returns ifnotspace as soon as 'a' is reached.
    for (int i = 0; i < value.length(); i++) {
      if (!Character.isWhitespace(value.charAt(i))) {
        return ifnotspace;
      }
    }
    return ifspace;
  }
}
