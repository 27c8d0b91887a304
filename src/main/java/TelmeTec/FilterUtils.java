package TelmeTec;

import java.util.Vector;

/**
 * Applies the LIKE pattern or WHERE condition of a SHOW statement or INFORMATION_SCHEMA select to
 * built rows. A condition compares columns (values of the row) with constants: =, <>, <, <=, >,
 * >=, LIKE, IN, IS [NOT] NULL, joined by AND, OR and NOT; a null filter keeps everything.
 */
public class FilterUtils {

	private interface Lookup {
		String get(String column);
	}

	public static boolean matchesFilter(PatternFilter filter, AuthContext row, String column) {
		if (filter == null) {
			return true;
		}
		if (filter.getPattern() != null && !filter.matches(row.get(column))) {
			return false;
		}
		return filter.getCondition() == null || evaluate(filter.getCondition(), name -> row.get(name));
	}

	/** Adds the rows whose value of the column passes the filter. */
	public static void collectRows(AuthContext[] rows, String column, PatternFilter filter, Vector matched) {
		for (AuthContext row : rows) {
			if (matchesFilter(filter, row, column)) {
				matched.add(row);
			}
		}
	}

	/** Adds the names that pass the filter; a condition sees the name as the value of every column. */
	public static void collectMatching(String[] names, PatternFilter filter, Vector matched) {
		for (String name : names) {
			if (filter == null || (filter.matches(name) && (filter.getCondition() == null || evaluate(filter.getCondition(), c -> name)))) {
				matched.add(name);
			}
		}
	}

	/** The constant the condition requires the column to equal, or null. */
	public static String getFilterValue(PatternFilter filter, String column, MetadataProvider provider) {
		return filter == null ? null : equalValue(filter.getCondition(), column);
	}

	private static String equalValue(Item item, String column) {
		if (item instanceof LogicalCondition && ((LogicalCondition) item).getOperator() == LogicalOperator.And) {
			String v = equalValue(((LogicalCondition) item).getLeft(), column);
			return v != null ? v : equalValue(((LogicalCondition) item).getRight(), column);
		}
		if (item instanceof Comparison && ((Comparison) item).getOperator() == ComparisonOperator.EQUAL) {
			Comparison c = (Comparison) item;
			if (c.getLeft() instanceof ColumnBase && column.equalsIgnoreCase(((ColumnBase) c.getLeft()).getColumnName()) && c.getRight().isConstant()) {
				return c.getRight().getValue().asString(null);
			}
		}
		return null;
	}

	private static boolean evaluate(Item item, Lookup row) {
		if (item instanceof LogicalCondition) {
			LogicalCondition l = (LogicalCondition) item;
			boolean left = evaluate(l.getLeft(), row);
			return l.getOperator() == LogicalOperator.Or ? left || evaluate(l.getRight(), row) : left && evaluate(l.getRight(), row);
		}
		if (item instanceof NotCondition) {
			return !evaluate(((NotCondition) item).getOperand(), row);
		}
		if (!(item instanceof Comparison)) {
			return true;
		}
		Comparison c = (Comparison) item;
		String left = valueOf(c.getLeft(), row);
		switch (c.getOperator()) {
			case IS:
				return left == null;
			case IS_NOT:
				return left != null;
			case IN:
				for (Item i : ((Comparison.Values) c.getRight()).getItems()) {
					if (left != null && left.equalsIgnoreCase(valueOf(i, row))) {
						return true;
					}
				}
				return false;
			default:
				break;
		}
		String right = valueOf(c.getRight(), row);
		if (left == null || right == null) {
			return false;
		}
		if (c.getOperator() == ComparisonOperator.LIKE) {
			return new PatternFilter(right, null).matches(left);
		}
		return c.getOperator().holds(compare(left, right));
	}

	private static String valueOf(Item item, Lookup row) {
		if (item instanceof ColumnBase && !item.isConstant()) {
			return row.get(((ColumnBase) item).getColumnName());
		}
		return item.getValue() == null ? null : item.getValue().asString(null);
	}

	/** Numbers compare as numbers, everything else as text ignoring case. */
	private static int compare(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}
}
