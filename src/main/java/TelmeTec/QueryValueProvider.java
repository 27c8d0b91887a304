package TelmeTec;

import java.util.List;

/**
 * The parameters of the running statement as values, by name ("@name"); "behavior" gives the
 * command behavior.
 */
public class QueryValueProvider implements ValueProvider {

	private final GraphQuery query;
	private final List<Param> params;
	private final int behavior;

	public QueryValueProvider(GraphQuery query, List<Param> params, int behavior) {
		this.query = query;
		this.params = params;
		this.behavior = behavior;
	}

	@Override
	public Object getValue(String name) {
		if ("behavior".equalsIgnoreCase(name)) {
			return behavior;
		}
		if ("query".equalsIgnoreCase(name)) {
			return query;
		}
		Param p = params == null ? null : DefaultPropertiesApplier.findParameterByName(params, name);
		return p == null ? null : p.getValue();
	}
}
