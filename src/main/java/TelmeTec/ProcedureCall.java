package TelmeTec;

/** CALL procedure[(arguments)]; an @name argument without a value stands for a session variable. */
public class ProcedureCall extends TableDescriptor
{
	protected final TableRefs<Field> fields = new TableRefs<Field>();

	public ProcedureCall(Session s, Connection2 connection) throws Exception
	{
		super(connection);
		this.commandType = s.next().value.toUpperCase();
		this.parameters = s.parameters;
		tableSource = readTableName(s);
		tableName = tableSource.getName();
		if (s.accept("("))
		{
			if (!s.peek().equals(")"))
				do
					fields.add(argument(null, parseExpression(s)));
				while (s.accept(","));
			s.expect(")");
		}
		else
			while (!s.isAtEnd())
			{
				// EXEC proc @name = value, ...
				String name = null;
				if (s.peek().isVariable() && s.peek(1).equals("="))
				{
					name = s.next().value;
					s.next();
				}
				fields.add(argument(name, parseExpression(s)));
				if (!s.accept(","))
					break;
			}
		s.expectEnd();
	}

	private Field argument(String name, Item value)
	{
		if (value instanceof Field && ((Field) value).isParameter() && name == null)
			return (Field) value;
		return new ParameterNode(name == null ? "" : name, java.sql.Types.VARCHAR, fields.size(), value.isConstant() ? value.getValue() : null);
	}

	public String getProcedureName()
	{
		return tableName;
	}

	public TableRefs<Field> getFields()
	{
		return fields;
	}
}
