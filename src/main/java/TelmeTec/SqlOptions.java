package TelmeTec;

/**
 * Options preset with fixed default values.
 */
class SqlOptions extends TypedValue
{

	public SqlOptions()
	{
		// Header values are fixed presets; every instance starts identical.
		setHeaderWithFlag( 24, 1, false );
		this.indent = 3;
	}
}
