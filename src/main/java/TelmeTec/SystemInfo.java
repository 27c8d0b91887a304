package TelmeTec;

/** Facts of the running system. */
class SystemInfo
{
	static String lineSeparator()
	{
		return System.lineSeparator();
	}
}
