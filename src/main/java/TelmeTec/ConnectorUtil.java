package TelmeTec;

/**
 * Hands a provider the values its query gives directly: each "column = literal" of the WHERE
 * clause, where the conditions are joined by AND, is set on the item under the column name; and
 * the settings of its connection (url, token, proxy), as the connection's requests are made with.
 */
public class ConnectorUtil {
	public static void applyProperties(MetadataWriter context, AuthContext item, Object provider) {
		ConnectionSettings.applyConnectionSettings(context, item, (ConnectionContext)context.getAttribute("connection"));
	}

	public static void attach(MetadataWriter context, AuthContext item, ConnectorProvider provider) {
		Object query = context.getAttribute("query");
		if (query instanceof GraphQuery && ((GraphQuery)query).getStatement() instanceof ColumnSource)
			collect(((ColumnSource)((GraphQuery)query).getStatement()).getCriteria(), item);
	}

	private static void collect(Item criteria, AuthContext item) {
		if (criteria instanceof LogicalCondition && ((LogicalCondition)criteria).getOperator() == LogicalOperator.And) {
			collect(((LogicalCondition)criteria).getLeft(), item);
			collect(((LogicalCondition)criteria).getRight(), item);
		}
		else if (criteria instanceof Comparison && ((Comparison)criteria).getOperator() == ComparisonOperator.EQUAL
				&& ((Comparison)criteria).getLeft() instanceof ColumnReference && ((Comparison)criteria).getRight() instanceof Field)
			item.set(((ColumnReference)((Comparison)criteria).getLeft()).getName(), ((Field)((Comparison)criteria).getRight()).getResult().getString((String)null));
	}
}
