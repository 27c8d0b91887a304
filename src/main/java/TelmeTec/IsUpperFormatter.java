/*
 * Formats an attribute value as one of two caller-supplied strings, depending on whether its
 * letters are all uppercase. getDescription returns the markup that documents the two optional
 * parameters, and format reads them with fallbacks of "true" and "false". The scan returns at the
 * first letter that is not uppercase and otherwise requires at least one letter, so "ABC 12" gives
 * ifupper, while "AbC" and "123" give ifnotupper.
 */
package TelmeTec;

public class IsUpperFormatter extends AttributeFormatter implements Formatter {
    @Override
    public String getDescription() {
        return "<rsb:info title='[rss:attr | isupper([ifupper][, ifnotupper])]"
                + "'desc='Returns true (or ifupper) if all letters in the attribute value are uppercase and there is at least one character that is a letter, false (or ifnotupper) otherwise.'>"
                + "<ns prefix=String         name=http://www.scriptlib.example/formatters/string /><input name='ifupper' desc='The optional value returned if the attribute value is uppercase.' default= 'true' />"
                + "<input name='ifnotupper' desc='The optional value returned if the attribute value is not uppercase.' default= 'false' /><output desc='The string true/false or ifupper/ifnotupper as described.'/></rsb:info>";
    }

    @Override
    public String format(String value, String[] params) throws CryptoException {
        // Missing or short params fall back to the defaults independently, so a single parameter
        // sets only ifupper.
        String ifupper = (params != null && params.length > 0) ? params[0] : "true";
        String ifnotupper = (params != null && params.length > 1) ? params[1] : "false";
        // An empty value has no letters and so fails the check.
        if (StringUtil.isEmpty(value)) return ifnotupper;
        boolean hasLetter = false;
        for (int i = 0; i < value.length(); i++) {
            // Any letter that is not uppercase fails the check; digits and spaces are allowed.
            // At least one letter is required, as the description says.
            char c = value.charAt(i);
            if (Character.isLetter(c)) {
                // Character.isUpperCase is false for letters that have no case, so such letters
                // make the whole value fail.
                if (!Character.isUpperCase(c)) {
                    return ifnotupper;
                }
                hasLetter = true;
            }
        }
        return hasLetter ? ifupper : ifnotupper;
    }
}
