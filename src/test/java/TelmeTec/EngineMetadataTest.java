package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The engine between the connection and the data source, with in-process connectors registered
 * for the data source's paths: metadata lists and their pattern filters, paging, column types and
 * parameters.
 */
class EngineMetadataTest {

	/** sys_tables */
	public static class Tables implements ConnectorProvider {
		@Override
		public void execute(ConnectorContext ctx) throws Exception {
			for (String t : new String[] {"Accounts", "Contacts", "Account_Links"}) {
				ctx.put("TableName", t);
				ctx.flush();
			}
		}
	}

	/** sys_tablecolumns: only Accounts has columns. */
	public static class Columns implements ConnectorProvider {
		@Override
		public void execute(ConnectorContext ctx) throws Exception {
			if (!"Accounts".equals(ctx.getInput("tablename"))) {
				return;
			}
			String[][] cols = {{"Id", "int", "true"}, {"Name", "string", "false"}, {"Created", "datetime", "false"}};
			for (String[] c : cols) {
				ctx.put("TableName", "Accounts");
				ctx.put("ColumnName", c[0]);
				ctx.put("DataType", c[1]);
				ctx.put("IsKey", c[2]);
				ctx.flush();
			}
		}
	}

	/** Five Accounts rows, two a page; the last row of a page links the next one. A change returns one row. */
	public static class Rows implements ConnectorProvider {
		static final List<String> methods = new ArrayList<String>();

		@Override
		public void execute(ConnectorContext ctx) throws Exception {
			methods.add(ctx.getInput("@x-http-method"));
			if (!"GET".equals(ctx.getInput("@x-http-method"))) {
				ctx.put("Id", "6");
				ctx.flush();
				return;
			}
			int start = ctx.getInput("rows@next") == null ? 0 : Integer.parseInt(ctx.getInput("rows@next"));
			for (int i = start; i < Math.min(start + 2, 5); i++) {
				ctx.put("Id", "" + (i + 1));
				ctx.put("Name", "n" + (i + 1));
				ctx.put("Created", "2024-01-0" + (i + 1) + " 10:00:00");
				if (i == start + 1 && i + 1 < 5) {
					ctx.put("rows@next", "" + (i + 1));
				}
				ctx.flush();
			}
		}
	}

	private static DefaultConnection connect(Path dir) throws Exception {
		DefaultConnection conn = new DefaultConnection("Location=" + dir + ";Other=\"a=1;b=2\"");
		conn.getEngine();
		Config.connectorScripts.put(dir + "/sys_tables.rsb", Tables.class.getName());
		Config.connectorScripts.put(dir + "/sys_tablecolumns.rsb", Columns.class.getName());
		Config.connectorScripts.put(dir + "/Accounts.rsd", Rows.class.getName());
		return conn;
	}

	private static List<String> names(TableList list) throws Exception {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.count(); i++) {
			names.add(list.getName(i));
		}
		return names;
	}

	@Test
	void selectReadsEveryPageWithTypedValues(@TempDir Path dir) throws Exception {
		DefaultConnection conn = connect(dir);
		RecordSet rs = new StatementFactory().create(conn, 1, "SELECT [Id], [Name], [Created] FROM [Accounts]").execute(new ArrayList<Param>());
		assertEquals(Types.INTEGER, rs.getColumns()[0].getDataType());
		List<Object> ids = new ArrayList<Object>();
		while (rs.next()) {
			ids.add(rs.getValue(0));
			assertTrue(rs.getValue(2) instanceof java.sql.Timestamp);
		}
		assertEquals(Arrays.asList(1, 2, 3, 4, 5), ids);
	}

	@Test
	void changesRunWithTheirHttpMethod(@TempDir Path dir) throws Exception {
		DefaultConnection conn = connect(dir);
		Rows.methods.clear();
		for (String sql : new String[] {"INSERT INTO [Accounts] ([Name]) VALUES ('x')", "UPDATE [Accounts] SET [Name] = 'y' WHERE [Id] = 6",
				"DELETE FROM [Accounts] WHERE [Id] = 6"}) {
			assertEquals(1, new StatementFactory().create(conn, 1, sql).execute(new ArrayList<Param>()).getRowCount());
		}
		assertEquals(Arrays.asList("POST", "MERGE", "DELETE"), Rows.methods);
	}

	@Test
	void selectAllFromAMetadataTableIsAnsweredFromItsRows(@TempDir Path dir) throws Exception {
		DefaultConnection conn = connect(dir);
		assertEquals(3, conn.getTables(null, null, "%").count());
		StatementHandle select = new StatementFactory().create(conn, 1, "SELECT * FROM [sys_tables]");
		assertTrue(select instanceof TableLookupCommand);
		RecordSet rs = select.execute(new ArrayList<Param>());
		List<Object> tables = new ArrayList<Object>();
		while (rs.next()) {
			tables.add(rs.getValue(0));
		}
		assertEquals(Arrays.asList("Accounts", "Contacts", "Account_Links"), tables);
	}

	@Test
	void tablePatternsSelectByPrefixSuffixContainsAndName(@TempDir Path dir) throws Exception {
		DefaultConnection conn = connect(dir);
		assertEquals(Arrays.asList("Account_Links", "Accounts"), names(conn.getTables(null, null, "Acc%")));
		assertEquals(Arrays.asList("Account_Links"), names(conn.getTables(null, null, "Account\\_%")));
		assertEquals(Arrays.asList("Account_Links", "Accounts", "Contacts"), names(conn.getTables(null, null, "%s")));
		assertEquals(Arrays.asList("Account_Links", "Accounts"), names(conn.getTables(null, null, "%count%")));
		assertEquals(Arrays.asList("Contacts"), names(conn.getTables(null, null, "contacts")));
	}

	@Test
	void columnsCarryTypesAndKeysAndUnknownTableFails(@TempDir Path dir) throws Exception {
		DefaultConnection conn = connect(dir);
		ColumnDescriptor[] cols = conn.getColumns(null, null, "Accounts");
		assertEquals(Types.INTEGER, cols[0].getDataType());
		assertTrue(cols[0].isKey());
		assertEquals(Types.VARCHAR, cols[1].getDataType());
		assertEquals(Types.TIMESTAMP, cols[2].getDataType());
		Exception e = assertThrows(Exception.class, () -> conn.getColumns(null, null, "Contacts"));
		assertTrue(e.getMessage().contains("Unable to retrieve columns for table [Contacts]"));
	}

	@Test
	void parametersAreInlinedAsLiterals() throws Exception {
		String sql = DefaultPropertiesApplier.resolveParameters("SELECT [Id] FROM [Accounts] WHERE [Name] = @name AND [Id] = @id",
				Arrays.asList(new Param("@name", Types.VARCHAR, "O'Hara"), new Param("@id", Types.INTEGER, (Object) 5)));
		assertEquals("SELECT [Id] FROM [Accounts] WHERE [Name] = 'O''Hara' AND [Id] = 5", sql);
	}

	@Test
	void connectionStringKeepsQuotedValues() throws Exception {
		DefaultConnection conn = new DefaultConnection("User = me ; Other=\"a=1;b=\"\"x\"\"\"");
		assertEquals("me", conn.getProperty("user"));
		assertEquals("a=1;b=\"x\"", conn.getProperty("Other"));
	}
}
