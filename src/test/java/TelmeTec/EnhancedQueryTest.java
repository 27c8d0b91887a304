package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The EnhancedQuery engine (database "enhanced", SupportEnhancedSQL=true) in DaemonODataTest's
 * daemon behind the licence check: what the service can't do is evaluated by the planner.
 */
class EnhancedQueryTest {
	@TempDir
	Path dir;
	private final DaemonODataTest daemon = new DaemonODataTest();
	private Connection connection;
	private Statement st;

	@BeforeEach
	void start() throws Exception {
		daemon.dir = dir;
		daemon.start();
		connection = daemon.connection;
		st = daemon.st;
		st.execute("USE enhanced");
	}

	@AfterEach
	void stop() throws Exception {
		daemon.stop();
	}

	/** every row's values, joined by "|" */
	private static List<String> rows(ResultSet rs) throws SQLException {
		List<String> values = new ArrayList<String>();
		while (rs.next()) {
			StringBuilder row = new StringBuilder();
			for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
				row.append(c > 1 ? "|" : "").append(rs.getString(c));
			values.add(row.toString());
		}
		rs.close();
		return values;
	}

	private List<String> rows(String sql) throws SQLException {
		return rows(st.executeQuery(sql));
	}

	private String error(String sql) {
		return assertThrows(SQLException.class, () -> rows(sql)).getMessage().replaceFirst("^\\(conn=\\d+\\) ", "");
	}

	@Test
	void keptConditionsReturnOnlyMatchingRows() throws Exception {
		assertEquals(List.of("1|Ann Smith", "3|Carla Diaz"), rows("SELECT ID2, Name FROM People WHERE ID2 IN (1, 3)"));
		assertEquals(List.of("Carla Diaz", "Eve Adams"), rows("SELECT Name FROM People WHERE Salary * 2 > 11000 ORDER BY Name"));
		try (PreparedStatement ps = connection.prepareStatement("SELECT Name FROM People WHERE Active = ? AND ID2 IN (1, 2, 3) ORDER BY Name")) {
			ps.setBoolean(1, true);
			assertEquals(List.of("Ann Smith", "Carla Diaz"), rows(ps.executeQuery()));
		}
	}

	@Test
	void joinsTwoEntitySets() throws Exception {
		assertEquals(List.of("Bob Jones|Desk Lamp", "Bob Jones|Paper Tray", "Carla Diaz|Office Chair", "Dan Brown|Office Chair", "Eve Adams|Desk Lamp", "Eve Adams|Paper Tray"),
				rows("SELECT p.Name, r.Title FROM People p JOIN Products r ON p.Active = r.Discontinued WHERE p.ID2 > 1 ORDER BY p.Name, r.Title"));
		assertEquals(List.of("Ann Smith|Office Chair", "Bob Jones|null", "Carla Diaz|Paper Tray"),
				rows("SELECT p.Name, r.Title FROM People p LEFT JOIN Products r ON p.ID2 * 20 = r.Stock + 20 WHERE p.ID2 < 4 ORDER BY p.ID2"));
	}

	@Test
	void groupsWithAggregates() throws Exception {
		try (ResultSet rs = st.executeQuery("SELECT Active, COUNT(*), SUM(Salary), MIN(Name), MAX(Salary) FROM People GROUP BY Active ORDER BY Active")) {
			List<String> groups = new ArrayList<String>();
			while (rs.next())
				groups.add(rs.getInt(1) + "|" + rs.getInt(2) + "|" + rs.getDouble(3) + "|" + rs.getString(4) + "|" + rs.getDouble(5));
			assertEquals(List.of("0|2|11400.0|Bob Jones|7300.0", "1|3|15201.5|Ann Smith|6100.25"), groups);
		}
		assertEquals(List.of("5"), rows("SELECT COUNT(*) FROM People"));
		assertEquals(List.of("0|null"), rows("SELECT COUNT(Name), SUM(Salary) FROM People WHERE ID2 > 100"));
		assertEquals(List.of("1"), rows("SELECT Active FROM People GROUP BY Active HAVING COUNT(*) > 2"));
	}

	@Test
	void ordersByComputedColumn() throws Exception {
		assertEquals(List.of("Paper Tray", "Desk Lamp", "Office Chair"), rows("SELECT Title FROM Products ORDER BY Price * Stock DESC"));
		assertEquals(List.of("Carla Diaz", "Ann Smith"), rows("SELECT Name FROM People ORDER BY Salary / 100 DESC LIMIT 2 OFFSET 1"));
		// after a star, an alias or a position names the output column, not the select item
		assertEquals(List.of("Ann Smith|5200.5|Ann Smith"), rows("SELECT x.*, x.n AS k FROM (SELECT Name AS n, Salary AS s FROM People) x ORDER BY k LIMIT 1"));
		assertEquals(List.of("Ann Smith|5200.5|Ann Smith"), rows("SELECT x.*, x.n AS k FROM (SELECT Name AS n, Salary AS s FROM People) x ORDER BY 3 LIMIT 1"));
	}

	@Test
	void selectsWithoutTable() throws Exception {
		assertEquals(List.of("2"), rows("SELECT 1+1"));
	}

	@Test
	void operationTakesItsInputsAndTheRestIsEvaluated() throws Exception {
		assertEquals(List.of("Products|Discontinued"), rows("SELECT TableName, ColumnName FROM sys_tablecolumns WHERE TableName = 'Products' AND ColumnName LIKE 'D%'"));
		// an operation may ignore an input: its term holds all the same
		assertEquals(List.of("People"), rows("SELECT TableName FROM sys_tables WHERE TableName = 'People'"));
		assertEquals(List.of("Id"), rows("SELECT ColumnName FROM sys_tablecolumns WHERE TableName = 'People' AND IsKey = 'true'"));
	}

	@Test
	void evaluatesSubqueries() throws Exception {
		assertEquals(List.of("Carla Diaz", "Eve Adams"), rows("SELECT Name FROM People WHERE ID2 IN (SELECT Stock / 4 FROM Products) OR Name LIKE 'E%' ORDER BY Name"));
		assertEquals(List.of("40|Eve Adams"), rows("SELECT (SELECT MAX(Stock) FROM Products), x.n FROM (SELECT Name AS n, Salary FROM People) x WHERE x.Salary > 6000 ORDER BY x.n DESC LIMIT 1"));
	}

	@Test
	void queryThePlannerCantHandleGivesTheCodesError() {
		assertEquals("Unknown function: NOSUCH.", error("SELECT NOSUCH(Name) FROM People"));
		assertTrue(error("SELECT * FROM People FULL OUTER JOIN Products ON 1 = 1").startsWith("Normalization is not supported for the SQL statement"));
		assertEquals("Unrecognized column [Nothing] in query for table [People].", error("SELECT Nothing + 1 FROM People"));
	}
}
