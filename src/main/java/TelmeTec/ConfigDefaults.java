/*
 * Sets up a typed value with a fixed header and an indent of three.
 */
package TelmeTec;

class ConfigDefaults extends TypedValue
{
	public ConfigDefaults()
	{
		this.setHeaderWithFlag(30, 4, false);

		this.indent = 3;
	}
}
