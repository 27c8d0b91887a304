/*
 * Compares an attribute value numerically with a parameter and returns one of two strings;
 * getDescription returns the usage as an rsb:info markup string.
 */
package TelmeTec;

public class LessThanFormatter
extends AttributeFormatter
implements Formatter
{
@Override
public String getDescription()
{
  StringBuilder sb = new StringBuilder();
  sb.append("<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "(value[, ifless][, ifnotless])]' desc='");
  sb.append("Returns true (or ifless) if the attribute value is less than the parameter value, false (or ifnotless) otherwise.");
  sb.append("'>");
  sb.append("<ns prefix=Math             name=http://www.vendor.example/formatters/math />");
  sb.append("<input name='value' desc='The numeric value to compare with the attribute value.' required='true' />");
  sb.append("<input name='ifless'    desc='The optional value returned if the attribute value is less than the parameter value.' default='true'  />");
  sb.append("<input name='ifnotless' desc='The optional value returned if the attribute value is not less than the parameter value.' default='false' />");
  sb.append("<output desc='The string true/false or ifless/ifnotless as described.'/>");
  sb.append("</rsb:info>");
  return sb.toString();
}

@Override
public String format(String value, String[] parameters)
throws CollectionException
{
  // At least one parameter, the comparison value, is required.
  if (parameters.length < 1)
  {
    throw new CollectionException(StringUtil.getFunctionName(this), "You must set one parameter.");
  }

  // Both sides go through StringUtil.parseDouble with 0.0 as its second argument before they are
  // compared.
  double nbr1 = StringUtil.parseDouble(value, 0.0D);
  double nbr2 = StringUtil.parseDouble(parameters[0], 0.0D);
  String val1 = "true";
  String val2 = "false";

  if ((parameters != null) && (parameters.length > 1))
  {
    val1 = parameters[1];
  }
  if ((parameters != null) && (parameters.length > 2))
  {
    val2 = parameters[2];
  }
  // For value 3 and parameters 5, yes, no this returns yes. With value 7 it returns no, and with
  // the single parameter 5 it returns true or false.
  return nbr1 < nbr2 ? val1 : val2;
}
}
