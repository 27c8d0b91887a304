package TelmeTec;

import java.util.ArrayList;

/**
 * Makes the ParameterBatch of a TDS procedure: none, or the result of its statement run on a
 * data connection through the engine's StatementFactory.
 */
class ParameterBatchFactory
{
	public static ParameterBatch empty()
	{
		return new ParameterBatch();
	}

	public static ParameterBatch create(SessionBinding binding, AbstractConnection connection, ParamSpec[] specs, OptionTable options) throws Exception
	{
		StatementHandle handle = new StatementFactory().create(connection, 1, specs[0].value);
		ResultDescriptor result = handle.execute(new ArrayList<Param>());
		return new ParameterBatch(handle.getQuery().getStatement(), result, binding.session.getIdentifier());
	}
}
