package TelmeTec;

/** A ConfigOption under the name the BaseRandom family of components handles. */
public class Setting extends ConfigOption
{
	public Setting(String setting) { super(setting); }
}
