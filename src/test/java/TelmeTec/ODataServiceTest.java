package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ODataService and its operations against the OData stand-in (stubs/), started on a free port.
 */
public class ODataServiceTest {
	static ODataStandIn service;
	static String root;

	@BeforeAll
	static void start() throws Exception {
		service = ODataStandIn.start(0, "stubs/odata-data.json");
		root = "http://127.0.0.1:" + service.getPort() + "/odata/";
	}

	@AfterAll
	static void stop() throws Exception {
		service.stop();
	}

	static ConnectionProperties inputs(String... pairs) {
		ConnectionProperties p = new ConnectionProperties();
		p.set("url", root);
		p.set("odataversion", "4.0");
		for (int i = 0; i < pairs.length; i += 2)
			p.put(pairs[i], pairs[i + 1]);
		return p;
	}

	static ConnectionProperties[] run(ConnectorProvider op, ConnectionProperties in) throws Exception {
		return new ConnectorContext(null, null).execute(op, in);
	}

	static List<String> ids(String format, String... pairs) throws Exception {
		List<String> ids = new ArrayList<String>();
		String next = "";
		do {
			ConnectionProperties in = inputs(pairs);
			in.set("format", format);
			if (!next.isEmpty())
				in.set("directurl", next);
			ConnectorContext ctx = new ConnectorContext(in, null);
			ODataService s = new ODataService(ctx);
			s.setVersion("4.0");
			s.query(root, "search", "GET");
			next = "";
			for (AuthContext row : ctx.getRows()) {
				ids.add(row.get("properties:ID"));
				if (row.get("meta:nextpage") != null)
					next = row.get("meta:nextpage");
			}
		} while (!next.isEmpty());
		return ids;
	}

	@Test
	void listsEntitySets() throws Exception {
		ConnectionProperties[] rows = run(new EntityListOperation(), inputs());
		assertEquals(2, rows.length);
		assertEquals("People", rows[0].get("name"));
		assertEquals(root + "People", rows[0].get("href"));
		assertEquals("EntitySet", rows[1].get("kind"));
	}

	@Test
	void readsMetadataOfOneEntitySet() throws Exception {
		ConnectionProperties[] rows = run(new EntitySchemaReader(), inputs("tablename", "Products"));
		assertEquals(1, rows.length);
		assertEquals("Product", rows[0].get("entityname"));
		assertEquals("4.0", rows[0].get("odataversion"));
		assertEquals("Added", rows[0].getValue("property_name", 0));
		assertEquals("Edm.Decimal", rows[0].getValue("property_type", 3));
		assertEquals("true", rows[0].getValue("property_iskey", 1));
	}

	@Test
	void queriesWithFilterOrderAndPages() throws Exception {
		String[] query = { "entityset", "People", "filter", "Salary gt 4000 and Active eq true or startswith(Name,'Bob')", "orderby", "Name desc" };
		assertEquals(List.of("3", "2", "1"), ids("JSON", query));
		assertEquals(List.of("3", "2", "1"), ids("ATOM", query));
		assertEquals(List.of("2", "3", "4"), ids("JSON", "entityset", "People", "skip", "1", "top", "3"));
	}

	@Test
	void aDateTimeFormatStaysWithItsContext() throws Exception {
		String value = "2021-03-01T10:00:00Z";
		String plain = new ODataService(new ConnectorContext(inputs(), null)).formatDateTime(value);
		assertEquals("2021", new ODataService(new ConnectorContext(inputs("DateTimeFormat", "yyyy"), null)).formatDateTime(value));
		assertEquals(plain, new ODataService(new ConnectorContext(inputs(), null)).formatDateTime(value));
	}

	@Test
	void countsAndRejectsBadFilter() throws Exception {
		ConnectorContext ctx = new ConnectorContext(inputs("entityset", "Products", "count", "countonly", "filter", "Stock gt 0"), null);
		new ODataService(ctx).query(root, "search", "GET");
		assertEquals("2", ctx.getRows().get(0).get("odata:count"));
		Exception e = assertThrows(RuntimeException.class, () -> ids("JSON", "entityset", "Products", "filter", "Weight gt 1"));
		assertTrue(e.getMessage().startsWith("Server reported error: "), e.getMessage());
	}

	@Test
	void insertsUpdatesAndDeletes() throws Exception {
		ConnectionProperties in = inputs("entityset", "Products", "format", "JSON", "schemanamespace", "Demo", "entityname", "Product", "@x-http-method", "POST");
		String[][] values = { { "Code", "D-400", "Edm.String" }, { "Title", "Stapler", "Edm.String" }, { "Stock", "5", "Edm.Int32" }, { "Price", "3.25", "Edm.Decimal" },
				{ "Discontinued", "false", "Edm.Boolean" }, { "Added", "2023-05-06T07:08:09Z", "Edm.DateTimeOffset" } };
		for (String[] v : values) {
			in.put("propertyname#", v[0]);
			in.put("propertyvalue#", v[1]);
			in.put("propertytype#", v[2]);
		}
		ConnectionProperties[] created = run(new SearchRequest(), in);
		String id = created[0].get("entry:id");
		assertEquals(root + "Products('D-400')", id);
		assertEquals("W/\"1\"", created[0].get("entry:entry@etag"));
		assertEquals("3.25", created[0].get("properties:Price"));

		ConnectionProperties update = inputs("id", id, "etag", "W/\"1\"", "format", "JSON", "schemanamespace", "Demo", "entityname", "Product", "@x-http-method", "MERGE", "propertyname#", "Stock", "propertyvalue#", "7", "propertytype#", "Edm.Int32");
		assertEquals("true", run(new SearchRequest(), update)[0].get("success"));
		assertThrows(ODataException.class, () -> run(new SearchRequest(), update));
		assertEquals(List.of("D-400"), codes("Stock eq 7"));
		ConnectionProperties atom = inputs("id", id, "format", "ATOM", "customurlparams", "a=1&b=2", "schemanamespace", "Demo", "entityname", "Product", "@x-http-method", "MERGE", "propertyname#", "Stock", "propertyvalue#", "8", "propertytype#", "Edm.Int32");
		assertEquals("true", run(new SearchRequest(), atom)[0].get("success"));
		assertEquals(List.of("D-400"), codes("Stock eq 8"));

		assertEquals("true", run(new ResultSink(), inputs("id", id, "@x-http-method", "DELETE"))[0].get("success"));
		assertEquals(List.of(), codes("Stock eq 7"));
	}

	@Test
	void sendsBatchWithOneResultPerPart() throws Exception {
		String part = "--changeset_c\r\nContent-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\nDELETE " + root + "People(%s) HTTP/1.1\r\nContent-ID: %s\r\nIf-Match: *\r\n\r\n\r\n";
		String body = "--batch_b\r\nContent-Type: multipart/mixed; boundary=changeset_c\r\n\r\n" + String.format(part, 5, 1) + String.format(part, 99, 2) + "--changeset_c--\r\n\r\n--batch_b--\r\n";
		ConnectionProperties[] rows = run(new BatchResult(), inputs("batchid", "b", "postdata", body, "continueonerror", "true"));
		assertEquals(2, rows.length);
		assertEquals("true", rows[0].get("success"));
		assertTrue(rows[1].get("error_message").contains("No entity of People"), rows[1].get("error_message"));
		assertEquals(List.of("1", "2", "3", "4"), ids("JSON", "entityset", "People", "orderby", "ID"));
	}

	static List<String> codes(String filter) throws Exception {
		List<String> codes = new ArrayList<String>();
		ConnectorContext ctx = new ConnectorContext(inputs("entityset", "Products", "filter", filter, "format", "JSON"), null);
		new ODataService(ctx).query(root, "search", "GET");
		for (AuthContext row : ctx.getRows())
			codes.add(row.get("properties:Code"));
		return codes;
	}
}
