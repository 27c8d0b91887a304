package TelmeTec;

/** How a result is opened. */
public enum Flag
{
	DEFAULT
}
