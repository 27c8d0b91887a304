package TelmeTec;

/**
 * <p>Transformation function that returns true or the value from notequals if the
 * given value does not equal the relevant attribute on the incoming data. It returns false
 * or the value from equals if it does equal the given value.</p>
 */
public class NotEqualsFunction extends AttributeFormatter implements Formatter
{
	@Override
	public String getDescription()
	{
		return
"<rsb:info title='[rss:attr | notequals(value[, notequals][, equals])]' desc='Compares the attribute value with the first parameter value. " +
"Returns true (or notequals) if they are not equal and false (or equals) if they are.'>" +
	"<ns prefix=String         name=http://www.vendor.example/formatters/string />" +

	"<input name='value' desc='The string to compare with the attribute value.' required='true' />" +
	"<input name='notequals'    desc='The optional value returned if the attribute value does not equal the value represented by the first parameter.' default= 'true' />" +
	"<input name='equals' desc='The optional value returned if the attribute value equals the value represented by the first parameter.' default= 'false' />" +

"<output desc='The string true/false or equals/notequals as described.'/>" +

"</rsb:info>";

	}
	 
	@Override
	public String format(String args, String[] configParams) throws ServiceException
	{
		// configParams[0] is the required comparison value. Parameters 1 and 2 replace the
		// returned "true" and "false".
		if (configParams.length < 1)
		{
			throw new ServiceException(StringUtil.getClassName(this), "You must set at least one parameter.");
		}

		String notequals = (configParams != null && configParams.length > 1) ? configParams[1] : "true";
		String equals = (configParams != null && configParams.length > 2) ? configParams[2] : "false";

		// The comparison is exact and case-sensitive. For example, args "a" with params
		// {"a","no","yes"} returns "yes", and args "b" returns "no".
		return args.equals(configParams[0]) ? equals : notequals;
	}
}
