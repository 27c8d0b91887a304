package TelmeTec;

import java.util.Hashtable;
import java.util.List;

/**
 * What a result set needs to fetch the next page: the engine, the query and its parameters, the
 * script path and inputs, and the next link the last page returned.
 */
public class FetchState {

	private final AbstractQueryHandler handler;
	private final GraphQuery query;
	private final List<Param> params;
	private final String tableName;
	private final Hashtable options;
	private final String nextLink;
	private final long startTime;

	public FetchState(AbstractQueryHandler handler, GraphQuery query, List<Param> params, String tableName, Hashtable options, String nextLink, long startTime) {
		this.handler = handler;
		this.query = query;
		this.params = params;
		this.tableName = tableName;
		this.options = options;
		this.nextLink = nextLink;
		this.startTime = startTime;
	}

	public AbstractQueryHandler getHandler() {
		return handler;
	}

	public GraphQuery getSqlText() {
		return query;
	}

	public List<Param> getParams() {
		return params;
	}

	public String getTableName() {
		return tableName;
	}

	public Hashtable getOptions() {
		return options;
	}

	public String getNextLink() {
		return nextLink;
	}

	public long getStartTime() {
		return startTime;
	}
}
