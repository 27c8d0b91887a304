package TelmeTec;

import java.util.ArrayList;
import java.util.List;

/** EXEC / EXECUTE procedure arguments. */
public class StoredCall extends ProcedureCall
{
	public StoredCall(Session s, Connection2 connection) throws Exception
	{
		super(s, connection);
	}

	/** The arguments as parameters: name (empty when positional) and value. */
	public List<Param> getArguments()
	{
		List<Param> list = new ArrayList<Param>();
		for (Field f : fields)
			list.add(new Param(f.getName(), f.getType(), f.getValue() == null ? null : f.getValue().getValue()));
		return list;
	}
}
