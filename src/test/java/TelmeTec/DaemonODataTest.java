package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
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
 * The remoting daemon behind the licence check, its connection string pointing at the OData
 * stand-in (which keeps its data in memory; its Graph stand-in serves the database "graph"), driven by
 * MariaDB Connector/J.
 */
class DaemonODataTest {
	@TempDir
	Path dir;
	private ODataStandIn service;
	private RemotingDaemon daemon;
	Connection connection;
	Statement st;

	@BeforeEach
	void start() throws Exception {
		service = ODataStandIn.start(0, "stubs/odata-data.json");
		int port = DaemonHarness.freePort();
		Path config = dir.resolve("daemon.ini");
		Files.writeString(config, "[databases]\ndemo = Url=http://127.0.0.1:" + service.getPort() + "/odata/\nbykey = Url=http://127.0.0.1:" + service.getPort() + "/odata/;UseIdUrl=false\n"
				+ "graph = Url=http://127.0.0.1:" + service.getPort() + "/v1.0/;UseIdUrl=false;OAuthAccessToken=t1\n"
				+ "enhanced = Url=http://127.0.0.1:" + service.getPort() + "/odata/;SupportEnhancedSQL=true\n[users]\nalice = secret\n");
		daemon = DaemonHarness.serve("-config", config.toString(), "-port", "" + port);
		connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/demo?useServerPrepStmts=true", "alice", "secret");
		st = connection.createStatement();
	}

	@AfterEach
	void stop() throws Exception {
		connection.close();
		daemon.stop();
		service.stop();
	}

	/** the rows' values of the given columns, joined by "|" */
	private List<String> column(String sql, int... columns) throws SQLException {
		List<String> values = new ArrayList<String>();
		try (ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int c : columns)
					row.append(row.length() > 0 ? "|" : "").append(rs.getString(c));
				values.add(row.toString());
			}
		}
		return values;
	}

	@Test
	void showsDatabasesAndTables() throws Exception {
		assertTrue(column("SHOW DATABASES", 1).containsAll(List.of("demo", "bykey")));
		st.execute("USE demo");
		assertEquals(List.of("People", "Products"), column("SHOW TABLES", 1));
	}

	@Test
	void describesColumnsWithTypes() throws Exception {
		List<String> names = column("DESCRIBE People", 1), types = column("SHOW COLUMNS FROM People", 2);
		assertEquals(List.of("Id", "Etag", "Active", "Born", "ID2", "Name", "Salary"), names);
		assertEquals(List.of("varchar(2000)", "varchar(2000)", "bit", "datetime", "int", "varchar(2000)", "decimal"), types);
	}

	@Test
	void selectsAcrossPages() throws Exception {
		assertEquals(List.of("Carla Diaz", "Dan Brown", "Ann Smith"), column("SELECT Name FROM People WHERE Active = true ORDER BY Born DESC", 1));
		assertEquals(List.of("5", "3"), column("SELECT ID2 FROM People WHERE Salary > 5000 ORDER BY Salary DESC LIMIT 2", 1));
		assertEquals(List.of("Eve Adams", "Carla Diaz", "Ann Smith"), column("SELECT Name FROM People ORDER BY Salary DESC LIMIT 3", 1));
	}

	@Test
	void answersTablelessFunctionsLocally() throws Exception {
		assertEquals(List.of("demo|alice@127.0.0.1"), column("SELECT DATABASE(), USER() LIMIT 1", 1, 2));
	}

	@Test
	void answersTablelessVariablesLocally() throws Exception {
		assertEquals(List.of("utf8mb4|utf8"), column("SELECT @@character_set_client, @@global.character_set_server LIMIT 1", 1, 2));
	}

	@Test
	void evaluatesSelectWithoutTable() throws Exception {
		assertEquals(List.of("2|ABC|FF"), column("SELECT 1+1, UPPER('abc'), HEX(255)", 1, 2, 3));
	}

	@Test
	void selectsOneEntityById() throws Exception {
		String id = column("SELECT Id FROM People WHERE Name = 'Dan Brown'", 1).get(0);
		assertEquals(List.of(id + "|Dan Brown"), column("SELECT Id, Name FROM People WHERE Id = '" + id + "'", 1, 2));
		assertEquals(List.of("Dan Brown"), column("SELECT Name FROM People WHERE Id = '" + id + "' AND Name = 'Dan Brown'", 1));
	}

	@Test
	void comparesBooleanColumnWithNumber() throws Exception {
		try (PreparedStatement ps = connection.prepareStatement("SELECT Name FROM People WHERE Active = ? ORDER BY Born DESC")) {
			ps.setBoolean(1, true);
			List<String> names = new ArrayList<String>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					names.add(rs.getString(1));
			}
			assertEquals(List.of("Carla Diaz", "Dan Brown", "Ann Smith"), names);
		}
		assertEquals(List.of("Bob Jones", "Eve Adams"), column("SELECT Name FROM People WHERE Active = 0 ORDER BY Name", 1));
	}

	@Test
	void insertsUpdatesAndDeletes() throws Exception {
		assertEquals(1, st.executeUpdate("INSERT INTO Products (Code, Title, Stock, Price, Discontinued) VALUES ('D-400', 'Stapler', 5, 3.25, false)"));
		String id = column("SELECT Id FROM Products WHERE Code = 'D-400'", 1).get(0);
		assertTrue(id.endsWith("/odata/Products('D-400')"), id);
		try (PreparedStatement update = connection.prepareStatement("UPDATE Products SET Stock = ? WHERE Id = ?")) {
			update.setInt(1, 9);
			update.setString(2, id);
			assertEquals(1, update.executeUpdate());
		}
		assertEquals(List.of("Stapler|9"), column("SELECT Title, Stock FROM Products WHERE Code = 'D-400'", 1, 2));
		try (PreparedStatement delete = connection.prepareStatement("DELETE FROM Products WHERE Id = ?")) {
			delete.setString(1, id);
			delete.executeUpdate();
		}
		assertEquals(List.of("A-100", "B-200", "C-300"), column("SELECT Code FROM Products", 1));
	}

	@Test
	void updatesAndDeletesByKeyWithoutIdUrls() throws Exception {
		st.execute("USE bykey");
		assertEquals(1, st.executeUpdate("UPDATE People SET Salary = 4500 WHERE ID = 2"));
		assertEquals(1, st.executeUpdate("DELETE FROM People WHERE ID = 5"));
		assertEquals(List.of("1|5200.5", "2|4500", "3|6100.25", "4|3900.75"), column("SELECT ID, Salary FROM People", 1, 2));
	}

	@Test
	void runsPreparedStatementWithParameters() throws Exception {
		try (PreparedStatement ps = connection.prepareStatement("SELECT Name FROM People WHERE ID2 > ? AND Name <> ?")) {
			ps.setInt(1, 3);
			ps.setString(2, "Eve Adams");
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next());
				assertEquals("Dan Brown", rs.getString(1));
				assertFalse(rs.next());
			}
		}
	}

	@Test
	void unknownTableOrColumnIsAnError() {
		SQLException table = assertThrows(SQLException.class, () -> column("SELECT * FROM Nobody", 1));
		assertEquals("Unable to retrieve columns for table [Nobody].", table.getMessage().replaceFirst("^\\(conn=\\d+\\) ", ""));
		SQLException col = assertThrows(SQLException.class, () -> column("SELECT Nothing FROM People", 1));
		assertEquals("Unrecognized column [Nothing] in query for table [People].", col.getMessage().replaceFirst("^\\(conn=\\d+\\) ", ""));
	}

	@Test
	void filterTheServiceRejectsIsAnError() {
		SQLException e = assertThrows(SQLException.class, () -> column("SELECT Name FROM People WHERE Active = 'yes'", 1));
		assertTrue(e.getMessage().contains("Server reported error: The property 'yes'"), e.getMessage());
	}

	@Test
	void answersSqlFunctionsAndCount() throws Exception {
		assertEquals(List.of("4162|65|3.141592653589793|4|2021|ABC|FF"), column("SELECT HEX('Ab'), UNICODE('A'), RADIANS(180), CHARINDEX('b', 'abcabc', 2), YEAR('2021-03-04'), UPPER('abc'), HEX(255) FROM People LIMIT 1", 1, 2, 3, 4, 5, 6, 7));
		try (ResultSet rs = st.executeQuery("SELECT HEX('Ab'), HEX(255) AS h FROM People LIMIT 1")) {
			assertEquals("HEX('Ab')|h", rs.getMetaData().getColumnLabel(1) + "|" + rs.getMetaData().getColumnLabel(2));
		}
		assertEquals(List.of("5"), column("SELECT COUNT(*) FROM People", 1));
		assertEquals(List.of("3"), column("SELECT COUNT(*) AS n FROM People WHERE Active = true", 1));
		SQLException e = assertThrows(SQLException.class, () -> column("SELECT HEX('a', 'b') FROM People", 1));
		assertEquals("You can set at most 1 parameters.", e.getMessage().replaceFirst("^\\(conn=\\d+\\) ", ""));
	}

	// the Graph stand-in's tables and procedures

	@Test
	void selectsTheItemsOfOneUser() throws Exception {
		st.execute("USE graph");
		// three messages: two pages of the stand-in
		assertEquals(List.of("m1|Quarterly figures", "m2|Lunch on Friday", "m3|Travel plan"), column("SELECT id, subject FROM messages WHERE UserId = 'u1'", 1, 2));
		assertEquals(List.of("m4"), column("SELECT id FROM messages WHERE UserId = 'u2'", 1));
	}

	@Test
	void insertsAConversationIntoAGroup() throws Exception {
		st.execute("USE graph");
		st.executeUpdate("INSERT INTO conversations (GroupId, topic, content) VALUES ('g2', 'Budget 2027', 'Please review the draft')");
		assertEquals(List.of("Ticket 42|Printer is down", "Budget 2027|Please review the draft"), column("SELECT topic, preview FROM conversations WHERE GroupId = 'g2'", 1, 2));
		try (PreparedStatement insert = connection.prepareStatement("INSERT INTO conversations (GroupId, topic, content) VALUES ('g3', ?, ?)")) {
			insert.setString(1, "The \"Q3\" plan");
			insert.setString(2, "See \"notes\"");
			insert.executeUpdate();
		}
		assertEquals(List.of("The \"Q3\" plan|See \"notes\""), column("SELECT topic, preview FROM conversations WHERE GroupId = 'g3'", 1, 2));
		SQLException e = assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO conversations (topic) VALUES ('No group')"));
		assertTrue(e.getMessage().endsWith("Column GroupId is required"), e.getMessage());
	}

	@Test
	void movesAMessage() throws Exception {
		st.execute("USE graph");
		st.execute("SET @url = '" + graph() + "'");
		st.execute("SET @accesstoken = 't1'");
		st.execute("SET @MessageId = 'm2'");
		st.execute("SET @DestinationId = 'archive'");
		assertEquals(List.of("m2|archive"), column("CALL MoveMessage(@url, @accesstoken, @MessageId, @DestinationId)", 1, 4));
		assertEquals(List.of("m2", "m3"), column("SELECT id FROM messages WHERE UserId = 'u1' AND ParentFolderId = 'archive'", 1));
	}

	@Test
	void restProcedureReadsEveryPage() throws Exception {
		st.execute("USE graph");
		assertEquals(List.of("m1", "m2", "m3"), column("EXEC HubspotRequest @url = '" + graph() + "users/u1/messages', @requesttype = 'GET'", 1));
		// the limit counts across pages
		assertEquals(List.of("m1", "m2", "m3"), column("EXEC HubspotRequest @url = '" + graph() + "messages', @requesttype = 'GET', @limit = '3'", 1));
		SQLException e = assertThrows(SQLException.class, () -> column("EXEC HubspotRequest @url = '" + graph() + "nothing', @requesttype = 'GET'", 1));
		assertTrue(e.getMessage().endsWith("404 Not Found"), e.getMessage());
	}

	private String graph() {
		return "http://127.0.0.1:" + service.getPort() + "/v1.0/";
	}

	@Test
	void aliasedColumnShowsItsAliasAndValues() throws Exception {
		try (ResultSet rs = st.executeQuery("SELECT Name AS n, ID2 FROM People WHERE ID2 = 2")) {
			assertEquals("n", rs.getMetaData().getColumnLabel(1));
			assertTrue(rs.next());
			assertEquals("Bob Jones", rs.getString("n"));
		}
	}

	@Test
	void sysTablesListTablesAndColumns() throws Exception {
		assertEquals(List.of("People|EntitySet", "Products|EntitySet"), column("SELECT TableName, TableKind FROM sys_tables", 1, 2));
		List<String> columns = column("SELECT TableName, ColumnName, IsKey FROM sys_tablecolumns", 1, 2, 3);
		assertTrue(columns.containsAll(List.of("People|Id|true", "People|Salary|false", "Products|Code|false")), columns.toString());
		// the WHERE's equality terms are the operation's inputs
		assertEquals(List.of("Products|Id", "Products|Etag", "Products|Added", "Products|Code", "Products|Discontinued", "Products|Price", "Products|Stock", "Products|Title"),
				column("SELECT TableName, ColumnName FROM sys_tablecolumns WHERE TableName = 'Products'", 1, 2));
		// and the whole WHERE holds for the rows, also where the operation ignores an input
		assertEquals(List.of("People"), column("SELECT TableName FROM sys_tables WHERE TableName = 'People'", 1));
		assertEquals(List.of("Id"), column("SELECT ColumnName FROM sys_tablecolumns WHERE TableName = 'People' AND IsKey = 'true'", 1));
		assertEquals(List.of("Products|Discontinued"), column("SELECT TableName, ColumnName FROM sys_tablecolumns WHERE TableName = 'Products' AND ColumnName LIKE 'D%'", 1, 2));
	}

	@Test
	void repeatedSysSelectAnswersAsTheFirst() throws Exception {
		// the second is answered from the rows the first kept: its WHERE still holds, and a table without key columns is read whole
		for (String sql : new String[] { "SELECT * FROM sys_tables WHERE TableName = 'People'", "SELECT * FROM sys_tablecolumns" }) {
			List<String> first = column(sql, 1, 2, 3);
			assertEquals(first, column(sql, 1, 2, 3), sql);
		}
		assertEquals(1, column("SELECT * FROM sys_tables WHERE TableName = 'People'", 1).size());
	}

	@Test
	void booleanWrittenAsOneOrZero() throws Exception {
		st.execute("USE bykey");
		assertEquals(1, st.executeUpdate("INSERT INTO Products (Code, Title, Discontinued) VALUES ('E-500', 'Ruler', 1)"));
		st.executeUpdate("UPDATE Products SET Discontinued = 0 WHERE Code = 'B-200'");
		st.executeUpdate("UPDATE Products SET Discontinued = true WHERE Code = 'C-300'");
		assertEquals(List.of("A-100|0", "B-200|0", "C-300|1", "E-500|1"), column("SELECT Code, Discontinued FROM Products", 1, 2));
	}

	@Test
	void rowsOfAPageKeepTheirValuesAfterANull() throws Exception {
		st.executeUpdate("INSERT INTO Products (Code, Stock) VALUES ('A-050', 3)");
		assertEquals(List.of("A-050|null|3", "A-100|Desk Lamp|12", "B-200|Office Chair|0", "C-300|Paper Tray|40"),
				column("SELECT Code, Title, Stock FROM Products ORDER BY Code", 1, 2, 3));
	}

	@Test
	void connectionTestRequestsTheService() throws Exception {
		RemotingDaemon test = new RemotingDaemon(RemotingDaemon.parseArguments(new String[] { "-connection", "Url=http://127.0.0.1:" + service.getPort() + "/odata/", "-test" }));
		test.connect();
		assertFalse(test.serve());
		int closed = DaemonHarness.freePort();
		RemotingDaemon failing = new RemotingDaemon(RemotingDaemon.parseArguments(new String[] { "-connection", "Url=http://127.0.0.1:" + closed + "/odata/", "-test" }));
		failing.connect();
		assertTrue(assertThrows(Exception.class, failing::serve).getMessage().contains("ConnectException"));
	}
}
