/*
 * Script function that finds one string inside another by delegating to a shared StringFormatter's
 * charIndex. evaluate accepts only two or three arguments and reorders them so the text being
 * searched comes first. getDescription returns the metadata markup describing the function.
 */
package TelmeTec;

public class CharIndexFunction extends FunctionBase implements Formatter
{
	private static final StringFormatter formatter = new StringFormatter();
	public CharIndexFunction()
	{
	}

	@Override
	public String getDescription()
	{
		return 
			"<rsb:info title='CHARINDEX(expressionToFind ,expressionToSearch [,start_location ])' " +
					"desc='Returns the starting position of the specified expression " + 
					"in the character string.'>" +
				"<ns prefix=SqlString" + 
				"         name=http://www.scripthub.example/formatters/string /><input " + 
					"name='expressionToFind' desc='The character expression to find.' " +
					"req=true/><input name='expressionToSearch' desc='The character " +
					"expression, typically a column, to search.' req=true/><input " +
					"name='start_location' desc='The optional character position to " + 
					"start searching for expressionToFind in expressionToSearch.'/><output " + 
					"desc='The starting position if found. Otherwise, returns -1.' " +
					"xs:type='int'/></rsb:info>";
	}

	@Override
	public String evaluate(String[] paramStrings)
	throws ConnectorException
	{
		// The arity checks run first so the indexing below never reads past the array; for
		// example, a single argument fails here.
		if (paramStrings.length < 2) {
			throw Errors.create(StringUtil.nameOf(this), 
				"You must set at least two parameters.", new Object[0]);
		}
		
		if (paramStrings.length > 3) {
			throw Errors.create(StringUtil.nameOf(this), 
				"You can set at most three parameters.", new Object[0]); 
		} 
		
		// With two arguments, such as ("b", "abc"), the text "abc" is passed first and the
		// one-element array holds the text to find.
		if (paramStrings.length == 2) {
			return formatter.charIndex(paramStrings[1], new String[]{ paramStrings[0] });
		}
		
		// The optional start location rides in the same array, after the text to find.
		return formatter.charIndex(paramStrings[1], 
			new String[]{ paramStrings[0], paramStrings[2] });
	}

}
