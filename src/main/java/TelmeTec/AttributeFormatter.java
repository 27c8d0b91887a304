package TelmeTec;

public abstract class AttributeFormatter implements Formatter
	{
	/**
	 * Format the given value based on the args given in the attribute's description.
	 * 
	 * @param value the value to format
	 * @param args the formatter arguments
	 * @return the formatted result
	 * 
	 * @throws Exception upon any error during formatting
	 */
	public abstract String format(String value, String args[]) throws Exception;

	// format the single attribute value with the given args; any failure is rethrown
	// as a FormatterException
	public String formatAttributes(String attrs_in[], String args[])
		throws FormatterException
		{
		try
			{
			// Exactly one value is accepted; the checks throw inside the try, so their messages
			// get wrapped again by the catch.
			if (attrs_in.length > 1)
				throw new FormatterException(
					StringUtil.nameOf(this),
					"This formatter accepts only single valued attributes.");
			else if (attrs_in.length < 1)
				throw new FormatterException(
					StringUtil.nameOf(this),
					"Attribute value is required.");

			return format(attrs_in[0], args);
			}
		catch (Exception ex)
			{
			throw new FormatterException(
				StringUtil.nameOf(this),
				StringUtil.messageOf(ex));
			}
		}
	}
