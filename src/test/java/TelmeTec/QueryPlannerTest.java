package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The planner's rules: which conditions go to each table (after the normalizer's rewrites) and
 * which stay, and how aggregates are evaluated.
 */
class QueryPlannerTest {

	/** Per table of the statement "name: clauses", then "kept: conditions left to the planner". */
	private static List<String> plan(String sql) throws Exception {
		QueryPlanner planner = new QueryPlanner(null, new DefaultConnection(null));
		List<Item> kept = planner.prepare(GraphQuery.parse(sql).getSelect());
		List<String> plans = new ArrayList<String>();
		for (int i = 0; plans.size() == i; i++) {
			try {
				ResultSetBuilder context = planner.plan(i, kept);
				TableSource table = (TableSource) context.getLookups(0).get(0);
				plans.add(table.getAlias() + ": " + context.getClauses(table));
			} catch (IndexOutOfBoundsException end) {
				break;
			}
		}
		plans.add("kept: " + kept);
		return plans;
	}

	@Test
	void pushesWhatTheServiceTakesAndKeepsTheRest() throws Exception {
		assertEquals(List.of("People: WHERE [Salary] > 3 ORDER BY [People].[Salary] DESC LIMIT 2 OFFSET 1", "kept: []"),
				plan("SELECT Name FROM People WHERE Salary > 3 ORDER BY Salary DESC LIMIT 2 OFFSET 1"));
		// NOT goes down to the comparisons; a kept IN leaves the ordering and the limit here
		assertEquals(List.of("People: WHERE [Name] = 'x' AND [Salary] <= 3 AND [Active] <> TRUE", "kept: [[ID2] IN (1, 2)]"),
				plan("SELECT Name, Salary * 2 FROM People WHERE Name = 'x' AND ID2 IN (1, 2) AND NOT (Salary > 3 OR Active = true) ORDER BY Salary LIMIT 2"));
		// a comparison with NULL is never true: only IS [NOT] NULL goes
		assertEquals(List.of("People: WHERE [Salary] IS NULL", "kept: [[Name] = NULL]"), plan("SELECT Name FROM People WHERE Name = NULL AND Salary IS NULL"));
		// an ORDER BY on a computed column or a grouping is done here
		assertEquals(List.of("People: WHERE [Salary] > 3", "kept: []"), plan("SELECT Name FROM People WHERE Salary > 3 ORDER BY Salary * 2 LIMIT 1"));
		assertEquals(List.of("People: ", "kept: []"), plan("SELECT Active, COUNT(*) FROM People GROUP BY Active LIMIT 1"));
		// an operation (sys_ table) takes only its inputs, the column = value terms, and may ignore them: all are kept
		assertEquals(List.of("sys_tablecolumns: WHERE [TableName] = 'People'", "kept: [[TableName] = 'People', [ColumnName] <> 'Id', [IsKey] = 'true' OR [ColumnName] = 'x']"),
				plan("SELECT ColumnName FROM sys_tablecolumns WHERE TableName = 'People' AND ColumnName <> 'Id' AND (IsKey = 'true' OR ColumnName = 'x')"));
	}

	@Test
	void joinsPushEachTableItsOwnConditions() throws Exception {
		assertEquals(List.of("p: WHERE [p].[Name] LIKE 'A%' OR [p].[Salary] > 1", "r: WHERE [r].[Price] > 2", "kept: [[p].[ID2] = [r].[Stock]]"),
				plan("SELECT * FROM People p JOIN Products r ON p.ID2 = r.Stock AND r.Price > 2 WHERE p.Name LIKE 'A%' OR p.Salary > 1"));
		// the inner side of an outer join takes nothing; a RIGHT JOIN becomes a LEFT JOIN the other way round
		assertEquals(List.of("p: WHERE [p].[Salary] > 1", "r: ", "kept: [[r].[Price] > 2]"),
				plan("SELECT * FROM People p LEFT JOIN Products r ON p.ID2 = r.Stock WHERE r.Price > 2 AND p.Salary > 1"));
		assertEquals(List.of("r: WHERE [r].[Price] > 2", "p: ", "kept: [[p].[Salary] > 1]"),
				plan("SELECT * FROM People p RIGHT JOIN Products r ON p.ID2 = r.Stock WHERE r.Price > 2 AND p.Salary > 1"));
		// an unqualified column may be either table's
		assertEquals(List.of("p: ", "r: ", "kept: [[p].[ID2] = [r].[Stock], [Title] = 'x']"),
				plan("SELECT * FROM People p, Products r WHERE p.ID2 = r.Stock AND Title = 'x'"));
	}

	@Test
	void onlyStatementsWithNothingToEvaluateGoStraightToTheService() throws Exception {
		assertTrue(QueryPlanner.isPassThrough(GraphQuery.parse("SELECT Name FROM People WHERE Name = 'x' OR NOT Salary > 3 ORDER BY Name").getSelect()));
		for (String sql : new String[] { "SELECT Name FROM People WHERE Name LIKE Title", "SELECT Salary + 1 FROM People", "SELECT DISTINCT Name FROM People",
				"SELECT p.Name FROM People p JOIN Products r ON p.ID2 = r.Stock", "SELECT 1", "SELECT Name FROM People ORDER BY 1" })
			assertFalse(QueryPlanner.isPassThrough(GraphQuery.parse(sql).getSelect()), sql);
	}

	/** A function of the connection's registry: an aggregate sums its values and adds 100. */
	private static Function function(String name, boolean aggregate) {
		return new Function() {
			public String getName() { return name; }
			public int getMinArgs() { return 1; }
			public int getMaxArgs() { return 1; }
			public int getFlags() { return 0; }
			public boolean isSpecial() { return false; }
			public boolean isAggregate() { return aggregate; }
			public int getDataType() { return java.sql.Types.BIGINT; }
			public String getFormula() { return null; }
			public Object evaluate(Object[] args) {
				long sum = aggregate ? 100 : 0;
				for (Object a : args)
					sum += QueryPlanner.toNumber(a).longValue();
				return sum;
			}
		};
	}

	@Test
	void registeredAggregateGetsTheValuesOfItsGroup() throws Exception {
		DefaultConnection connection = new DefaultConnection(null);
		connection.registerFunction(function("COUNT", true));
		connection.registerFunction(function("SAME", false));
		RecordSet rs = new QueryPlanner(null, connection).execute(GraphQuery.parse("SELECT COUNT(*), SAME(3) FROM (SELECT 1 AS a) x").getSelect());
		assertTrue(rs.next());
		assertEquals("101|3", rs.getValue(0, java.sql.Types.VARCHAR) + "|" + rs.getValue(1, java.sql.Types.VARCHAR));
		assertEquals(java.sql.Types.BIGINT, rs.getColumns()[0].getDataType());
	}
}
