package TelmeTec;

/**
 * CipherSettings for the components that take their settings as a Setting: getProperty and
 * handleProperty route through handleProperty(Setting), which subclasses override.
 */
public class BaseRandom extends CipherSettings
{
	protected BaseRandom(Object owner)
	{
		super(owner);
	}

	@Override
	public String getProperty(String setting) throws CertException
	{
		return handleProperty(new Setting(setting));
	}

	protected String handleProperty(Setting setting) throws RandomException
	{
		return super.handleProperty(setting);
	}
}
