/*
 * Empty subclass of OptionSet; construction adds nothing beyond the superclass.
 */
package TelmeTec;

public class BaseOptions extends OptionSet
{
	public BaseOptions() 
	{
	}
}
