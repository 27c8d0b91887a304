package TelmeTec;

/**
 * A SHOW statement. getType() numbers the forms: 2 CHARACTER SET/CHARSET, 3 COLLATION,
 * 4 [FULL] COLUMNS|FIELDS FROM t, 8 CREATE TABLE t, 10 DATABASES/SCHEMAS, 15 TRIGGERS,
 * 17 INDEX|INDEXES|KEYS FROM t, 25 EVENTS, 31 [GLOBAL|SESSION] STATUS, 32 TABLE STATUS [FROM db],
 * 33 [FULL] TABLES [FROM db], 34 PROCEDURE|FUNCTION STATUS, 35 [GLOBAL|SESSION] VARIABLES,
 * 36 [STORAGE] ENGINES; 0 for any other form. Each may end in LIKE 'pattern' or WHERE condition.
 */
public class CommandPacket extends TableDescriptor
{
	private int type;
	/** FULL, GLOBAL or SESSION. */
	private String name;
	/** The table, or PROCEDURE / FUNCTION. */
	private String options;
	private String schemaName;
	private PatternFilter arg;

	public CommandPacket(Session s, Connection2 connection) throws Exception
	{
		super(connection);
		this.commandType = s.next().value.toUpperCase();
		if (!commandType.equals("SHOW"))
		{
			// DESCRIBE t is SHOW COLUMNS FROM t
			type = 4;
			options = readTableName(s).getName();
		}
		else if (s.accept("FULL"))
			name = "FULL";
		else if (s.peek().equals("GLOBAL") || s.peek().equals("SESSION"))
			name = s.next().value.toUpperCase();
		if (s.accept("CHARACTER"))
		{
			s.expect("SET");
			type = 2;
		}
		else if (s.accept("CHARSET"))
			type = 2;
		else if (s.accept("COLLATION"))
			type = 3;
		else if (s.accept("COLUMNS") || s.accept("FIELDS"))
		{
			type = 4;
			options = fromName(s);
		}
		else if (s.accept("CREATE"))
		{
			s.expect("TABLE");
			type = 8;
			options = readTableName(s).getName();
		}
		else if (s.accept("DATABASES") || s.accept("SCHEMAS"))
			type = 10;
		else if (s.accept("TRIGGERS"))
			type = 15;
		else if (s.accept("INDEX") || s.accept("INDEXES") || s.accept("KEYS"))
		{
			type = 17;
			options = fromName(s);
		}
		else if (s.accept("EVENTS"))
			type = 25;
		else if (s.accept("STATUS"))
			type = 31;
		else if (s.peek().equals("TABLE") && s.peek(1).equals("STATUS"))
		{
			s.next();
			s.next();
			type = 32;
			schemaName = fromName(s);
		}
		else if (s.accept("TABLES"))
		{
			type = 33;
			schemaName = fromName(s);
		}
		else if ((s.peek().equals("PROCEDURE") || s.peek().equals("FUNCTION")) && s.peek(1).equals("STATUS"))
		{
			options = s.next().value.toUpperCase();
			s.next();
			type = 34;
		}
		else if (s.accept("VARIABLES"))
			type = 35;
		else
		{
			s.accept("STORAGE");
			if (s.accept("ENGINES"))
				type = 36;
			else
				while (!s.isAtEnd() && !s.peek().equals("LIKE") && !s.peek().equals("WHERE"))
					s.next();
		}
		if (type != 0 && options == null && (type == 4 || type == 17))
			throw s.error(Messages2.format("Expected a table name near [{0}].", s.peek().shown()));
		if (s.accept("LIKE"))
			arg = new PatternFilter(s.next().value, null);
		else if (s.accept("WHERE"))
			arg = new PatternFilter(null, parseCondition(s));
		s.expectEnd();
	}

	/** FROM|IN name [FROM|IN schema]; the first name, or null without FROM. */
	private static String fromName(Session s) throws DriverException
	{
		String n = null;
		if (s.accept("FROM") || s.accept("IN"))
			n = readTableName(s).getName();
		if (s.accept("FROM") || s.accept("IN"))
			s.name();
		return n;
	}

	public int getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public String getOptions()
	{
		return options;
	}

	public String getSchemaName()
	{
		return schemaName;
	}

	public PatternFilter getArg()
	{
		return arg;
	}

	/** The LIKE pattern, or null. */
	public String getFilterItem()
	{
		return arg == null ? null : arg.getPattern();
	}
}
