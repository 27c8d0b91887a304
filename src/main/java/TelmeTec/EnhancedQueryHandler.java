package TelmeTec;

import java.util.List;

/**
 * The engine of EngineType.EnhancedQuery (connection property SupportEnhancedSQL): a SELECT the
 * service can't take as it is runs through the QueryPlanner, which sends each table the part the
 * service can take and evaluates the rest; every other statement runs as in the default engine.
 */
public class EnhancedQueryHandler extends DefaultQueryHandler {

	@Override
	public RecordSet executeWithParams(Statement stmt, List<Param> params, int behavior) throws Exception {
		GraphQuery query = stmt.getQuery();
		ColumnSource select = query.getSelect();
		if (select != null && params != null && !params.isEmpty()) {
			DefaultPropertiesApplier.bindStatementParameters(query, params, null);
		}
		if (select == null || stmt.getOperation() == OP_GETDELETED || QueryPlanner.isPassThrough(select)) {
			return super.executeWithParams(stmt, params, behavior);
		}
		return new QueryPlanner(this, connection).execute(select);
	}
}
