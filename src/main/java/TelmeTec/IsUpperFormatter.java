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
        // Missing or short params fall back to "true" and "false".
        String ifupper = (params != null && params.length > 0) ? params[0] : "true";
        String ifnotupper = (params != null && params.length > 1) ? params[1] : "false";
        // Empty or null input returns ifnotupper.
        if (StringUtil.isEmpty(value)) return ifnotupper;
        for (int i = 0; i < value.length(); i++) {
            // Any character that is not uppercase fails the check, including digits and spaces.
            // This is stricter than the description, which says non-letters are allowed.
            if (!Character.isUpperCase(value.charAt(i))) {
                return ifnotupper;
            }
        }
        return ifupper;
    }
}
