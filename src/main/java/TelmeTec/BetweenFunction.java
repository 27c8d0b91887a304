/*
 * Formatter that checks whether an attribute value lies in an inclusive numeric range and returns
 * one of two strings. getDescription supplies the usage text, and format does the check using the
 * same defaults.
 */
package TelmeTec;

public class BetweenFunction extends AttributeFormatter implements Formatter
{
  @Override
  public String getDescription ()
  {
    // The usage text marks lowvalue and highvalue as required, and gives true and false as the
    // defaults that format returns when the third and fourth parameters are absent.
    return "<rsb:info title='[rss:attr | isbetween(integer_lowvalue, integer_highvalue[, ifbetween][, ifnotbetween])]' desc='Returns true (or ifbetween) if the attribute value is greater than or equal to the first parameter value and less than or equal to the second parameter value, false (or ifnotbetween) otherwise.'><ns prefix=Math             name=http://www.rssbus.com/formatters/math /><input name='lowvalue' desc='The lower bound of the range to check.' required='true' /><input name='highvalue' desc='The higher bound of the range to check.' required='true' /><input name='ifbetween'    desc='The optional value returned if the attribute value is greater than or equal to the first parameter value and less than or equal to the second parameter value.' default='true'  /><input name='ifnotbetween' desc='The optional value returned if the attribute value is less than the first parameter value or greater than the second parameter value.' default='false' /><output desc='The string true/false or ifbetween/ifnotbetween as described.'/></rsb:info>";
  }

  @Override
  public String format (String value, String[] parameters) throws ScriptException
  {
    // Both bounds are required, so fewer than two parameters is an error rather than a default.
    if (parameters.length < 2)
      throw new ScriptException (StringUtils.nameOf (this),
                                     "You must set two parameters.");

    double number = StringUtils.toDouble (value, 0.0);

    double lowNumber = StringUtils.toDouble (parameters [0], 0.0);

    double highNumber = StringUtils.toDouble (parameters [1], 0.0);

    String ifBetween = (parameters != null && parameters.length > 2) ? parameters [2] : "true";

    String ifNotBetween = (parameters != null && parameters.length > 3) ? parameters [3] : "false";

    // Both ends are inclusive. Value 10 with bounds 1 and 10 gives the third parameter or true,
    // while 10.5 gives the fourth parameter or false. If the low bound is above the high bound, no
    // value can match.
    return ((number >= lowNumber && number <= highNumber) ? ifBetween : ifNotBetween);
  }
}
