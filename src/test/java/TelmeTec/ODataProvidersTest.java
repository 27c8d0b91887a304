package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The list-tables and list-columns providers on a connection whose Url is the OData stand-in.
 */
public class ODataProvidersTest {
	static ODataStandIn service;
	static ConnectionContext connection;

	@BeforeAll
	static void start() throws Exception {
		service = ODataStandIn.start(0, "stubs/odata-data.json");
		connection = new DefaultConnection("Url=http://127.0.0.1:" + service.getPort() + "/odata/;UseIdUrl=true;UseEtags=true");
	}

	@AfterAll
	static void stop() throws Exception {
		service.stop();
	}

	static List<AuthContext> run(ConnectorProvider provider, String... inputs) throws Exception {
		ConnectionProperties in = new ConnectionProperties();
		for (int i = 0; i < inputs.length; i += 2)
			in.set(inputs[i], inputs[i + 1]);
		Hashtable<String, Object> vars = new Hashtable<String, Object>();
		vars.put("connection", connection);
		ConnectorContext ctx = new ConnectorContext(in, vars);
		provider.execute(ctx);
		ctx.flush();
		return ctx.getRows();
	}

	@Test
	void listsTables() throws Exception {
		List<AuthContext> rows = run(new ODataTableList());
		assertEquals(2, rows.size());
		assertEquals("People", rows.get(0).get("TableName"));
		assertEquals("EntitySet", rows.get(0).get("TableKind"));
		assertTrue(rows.get(1).get("TableHref").endsWith("/odata/Products"));
	}

	@Test
	void listsColumnsWithTypesAndKeys() throws Exception {
		List<String> names = new ArrayList<String>(), types = new ArrayList<String>();
		for (AuthContext row : run(new TableColumns(), "tablename", "Products")) {
			names.add(row.get("ColumnName"));
			types.add(row.get("SystemDataType"));
			if (row.get("ColumnName").equals("Id"))
				assertEquals("true", row.get("IsKey"));
			if (row.get("ColumnName").equals("Code"))
				assertEquals("true", row.get(TableColumns.INTERNAL_KEY));
		}
		assertEquals(List.of("Id", "Etag", "Added", "Code", "Discontinued", "Price", "Stock", "Title"), names);
		assertEquals(List.of("string", "string", "datetime", "string", "boolean", "decimal", "integer", "string"), types);
	}
}
