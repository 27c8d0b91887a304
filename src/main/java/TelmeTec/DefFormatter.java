/*
 * Returns a default string chosen by whether the attribute value exists. A null value yields the
 * first argument, or "" when there are none. A non-null value yields the second argument, or the
 * value itself when fewer than two are given.
 */
package TelmeTec;

/**
 * Custom formater for returning a string default.
 *
 */
public class DefFormatter extends AttributeFormatter implements Formatter {
  @Override
  public String getDescription() {
    return "<rsb:info title='[rss:attr | def([notexists][, exists])]' desc='Checks for the existence of an attribute and returns the specified parameter value if it does not.'>" +
      "<ns prefix=String         name=http://formatters.example/formatters/string /><input name='notexists'    desc='The optional value to return if the attribute value does not exist.' default=''/><input name='exists' desc='The optional value to return if the original attribute exists. If not specified, the original value of the attribute is returned.'/><output desc='Returns the first parameter if the attribute does not exist, the second parameter if it does.'/>" +
      "</rsb:info>";
  }

  @Override
  public String format(String value, String[] arguments) throws DriverException {
    // Example: for "x" with ["n","e"] the result is "e", and with ["n"] it is "x"; for null with
    // no arguments it is "". The arguments array is read unconditionally, so it must be non-null.
    String nnex = arguments.length < 2 ? value : arguments[1];
    if (value == null) {
      nnex = arguments.length < 1 ? "" : arguments[0];
    }
    return nnex;
  }
}
