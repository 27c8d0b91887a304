package TelmeTec;

/** The parts of the table name that COLMETADATA gives with a text or image column. */
class NameExtractor
{
	public static String[] extractNames(DescribeInfo info)
	{
		String name = info.getTableName();
		return name == null ? new String[0] : name.split("\\.");
	}
}
