package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The three OData response parsers on payloads of each format: feeds (Atom XML, verbose JSON,
 * v4 JSON), $metadata CSDL and the service document.
 */
public class ODataParsersTest {
	static List<AuthContext> feed(String contentType, String body, String... inputs) throws Exception {
		ConnectionProperties in = new ConnectionProperties();
		for (int i = 0; i < inputs.length; i += 2)
			in.set(inputs[i], inputs[i + 1]);
		ConnectorContext ctx = new ConnectorContext(in, null);
		ODataResponseParser p = new ODataResponseParser(ctx);
		p.setContentType(contentType);
		p.setRawValue(body);
		p.finish();
		return ctx.getRows();
	}

	@Test
	void readsAtomFeed() throws Exception {
		List<AuthContext> rows = feed("application/atom+xml", "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:m=\"m\" xmlns:d=\"d\">"
				+ "<m:count>7</m:count><link rel=\"next\" href=\"http://h/People?$skiptoken=2&amp;x=1\"/>"
				+ "<entry m:etag=\"W/&quot;3&quot;\"><id>http://h/People(1)</id><content type=\"application/xml\"><m:properties>"
				+ "<d:ID m:type=\"Edm.Int32\">1</d:ID><d:Name>Ann &amp; Co</d:Name><d:Note m:null=\"true\"/><d:Address><d:City>Oslo</d:City></d:Address>"
				+ "</m:properties></content></entry><entry><id>http://h/People(2)</id><content><m:properties><d:ID>2</d:ID></m:properties></content></entry></feed>");
		assertEquals(2, rows.size());
		AuthContext first = rows.get(0);
		assertEquals("http://h/People(1)", first.get("entry:id"));
		assertEquals("W/\"3\"", first.get("entry:entry@etag"));
		assertEquals("Ann & Co", first.get("properties:Name"));
		assertEquals("Oslo", first.get("properties:Address_City"));
		assertNull(first.get("properties:Note"));
		assertEquals("7", first.get("odata:count"));
		assertEquals("http://h/People?$skiptoken=2&x=1", rows.get(1).get("meta:nextpage"));
	}

	@Test
	void readsVerboseJsonAndBuildsKeyIds() throws Exception {
		List<AuthContext> rows = feed("application/json;odata=verbose", "{\"d\":{\"results\":[{\"__metadata\":{\"uri\":\"http://h/People(1)\",\"etag\":\"W/\\\"1\\\"\"},"
				+ "\"ID\":1,\"Name\":\"Ann \\\"A\\\"\",\"Tags\":[\"a\",\"b\"]},{\"ID\":2,\"Code\":\"x'y\"}],\"__count\":\"2\",\"__next\":\"People?$skip=2\"}}",
				"keynames", "ID,Code", "keytypes", "Edm.Int32,Edm.String", "tablehref", "http://h/People/", "collectionformat", "json");
		assertEquals("http://h/People(1)", rows.get(0).get("entry:id"));
		assertEquals("W/\"1\"", rows.get(0).get("entry:entry@etag"));
		assertEquals("Ann \"A\"", rows.get(0).get("properties:Name"));
		assertEquals("http://h/People(ID=2,Code='x''y')", rows.get(1).get("entry:id"));
		assertEquals("2", rows.get(1).get("odata:count"));
		assertEquals("People?$skip=2", rows.get(1).get("meta:nextpage").substring(rows.get(1).get("meta:nextpage").indexOf('P')));
	}

	@Test
	void readsV4JsonAndReportsErrors() throws Exception {
		List<AuthContext> rows = feed("application/json;odata.metadata=full", "{\"@odata.context\":\"c\",\"@odata.count\":5,\"value\":[{\"@odata.id\":\"http://h/P(1)\",\"@odata.etag\":\"W/\\\"2\\\"\","
				+ "\"Name\":\"A\",\"Price\":1.5,\"Gone\":null},{\"@odata.id\":\"http://h/P(2)\",\"Name\":\"B\"}],\"@odata.nextLink\":\"http://h/P?$skiptoken=2\"}");
		assertEquals(2, rows.size());
		assertEquals("http://h/P(1)", rows.get(0).get("entry:id"));
		assertEquals("1.5", rows.get(0).get("properties:Price"));
		assertNull(rows.get(0).get("properties:Gone"));
		assertEquals("B", rows.get(1).get("properties:Name"));
		assertEquals("5", rows.get(1).get("odata:count"));
		assertEquals("http://h/P?$skiptoken=2", rows.get(1).get("meta:nextpage"));
		ODataException e = assertThrows(ODataException.class, () -> feed("application/json", "{\"error\":{\"code\":\"\",\"message\":\"Bad filter\"}}"));
		assertTrue(e.getMessage().contains("Bad filter"), e.getMessage());
	}

	static final String CSDL = "<edmx:Edmx Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\"><edmx:DataServices><Schema Namespace=\"NS\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\">"
			+ "<ComplexType Name=\"Addr\"><Property Name=\"City\" Type=\"Edm.String\"/></ComplexType>"
			+ "<EntityType Name=\"Person\"><Key><PropertyRef Name=\"ID\"/></Key><Property Name=\"Name\" Type=\"Edm.String\" MaxLength=\"40\" Precision=\"3\"/>"
			+ "<Property Name=\"ID\" Type=\"Edm.Int32\" Nullable=\"false\"/><Property Name=\"Home\" Type=\"NS.Addr\"/>"
			+ "<NavigationProperty Name=\"Orders\" Type=\"Collection(NS.Order)\"><ReferentialConstraint Property=\"ID\" ReferencedProperty=\"PersonID\"/></NavigationProperty></EntityType>"
			+ "<EntityType Name=\"Order\"><Key><PropertyRef Name=\"No\"/></Key><Property Name=\"No\" Type=\"Edm.Int64\"/><Property Name=\"PersonID\" Type=\"Edm.Int32\"/></EntityType>"
			+ "<EntityContainer Name=\"C\"><EntitySet Name=\"People\" EntityType=\"NS.Person\"><NavigationPropertyBinding Path=\"Orders\" Target=\"Orders\"/></EntitySet>"
			+ "<EntitySet Name=\"Orders\" EntityType=\"NS.Order\"/></EntityContainer></Schema></edmx:DataServices></edmx:Edmx>";

	@Test
	void readsCsdlMetadata() throws Exception {
		ConnectionProperties in = new ConnectionProperties();
		in.set("entityset", "People");
		ConnectorContext ctx = new ConnectorContext(in, null);
		MetadataParser p = new MetadataParser(ctx);
		p.fetchService(true);
		p.setRawValue(CSDL);
		p.writeMetadata();
		assertEquals(1, ctx.getRows().size());
		AuthContext people = ctx.getRows().get(0);
		assertEquals("Person", people.get("entityname"));
		assertEquals("4.0", people.get("odataversion"));
		assertEquals("NS.ID", people.get("key"));
		assertEquals("Home", people.getValue("property_name", 0));
		assertEquals("Home.City", people.getValue("property_name", 1));
		assertEquals("NS.Addr.Edm.String", people.getValue("property_type", 1));
		assertEquals("true", people.getValue("property_iskey", 2));
		assertEquals("Precision", people.getValue("property_otherattrnames", 3));
		assertEquals("Orders", people.get("navigationproperty_entityset"));
		assertEquals("true", people.get("navigationproperty_iscollection"));
		assertEquals("Orders.PersonID", people.get("navigationproperty_constraintreferencedproperties"));
		// an enum declared after its use; two entity sets sharing one type keep their key
		in = new ConnectionProperties();
		in.set("useprimarykeys", "true");
		ctx = new ConnectorContext(in, null);
		p = new MetadataParser(ctx);
		p.fetchService(true);
		p.setRawValue("<edmx:Edmx Version=\"4.0\" xmlns:edmx=\"e\"><edmx:DataServices><Schema Namespace=\"NS\"><EntityType Name=\"T\"><Key><PropertyRef Name=\"ID\"/></Key>"
				+ "<Property Name=\"ID\" Type=\"Edm.Int32\"/><Property Name=\"Hue\" Type=\"NS.Color\"/></EntityType><EnumType Name=\"Color\"><Member Name=\"Red\" Value=\"0\"/></EnumType>"
				+ "<EntityContainer Name=\"C\"><EntitySet Name=\"A\" EntityType=\"NS.T\"/><EntitySet Name=\"B\" EntityType=\"NS.T\"/></EntityContainer></Schema></edmx:DataServices></edmx:Edmx>");
		p.writeMetadata();
		assertEquals("ID", ctx.getRows().get(1).getValue("property_name", 0));
		assertEquals("NS.Color.Edm.String", ctx.getRows().get(1).getValue("property_type", 1));
	}

	static List<AuthContext> services(String contentType, String body) throws Exception {
		ConnectorContext ctx = new ConnectorContext(null, null);
		OdataTablesReader r = new OdataTablesReader(ctx);
		r.setServiceUrl("http://h/svc/");
		r.setContentType(contentType);
		r.setRawValue(body);
		r.flushEntries();
		return ctx.getRows();
	}

	@Test
	void readsServiceDocuments() throws Exception {
		List<AuthContext> atom = services("application/atomsvc+xml", "<service xmlns=\"http://www.w3.org/2007/app\" xmlns:atom=\"http://www.w3.org/2005/Atom\"><workspace>"
				+ "<collection href=\"People\"><atom:title>People</atom:title></collection><m:singleton href=\"http://x/Me\"><atom:title>Me</atom:title></m:singleton></workspace></service>");
		assertEquals("Me", atom.get(0).get("name"));
		assertEquals("Singleton", atom.get(0).get("kind"));
		assertEquals("http://h/svc/People", atom.get(1).get("href"));
		assertEquals("EntitySet", atom.get(1).get("kind"));
		List<AuthContext> json = services("application/json", "{\"value\":[{\"name\":\"Zoo\",\"url\":\"Zoo\"},{\"name\":\"Boss\",\"kind\":\"Singleton\",\"url\":\"Boss\"}]}");
		assertEquals("Boss", json.get(0).get("name"));
		assertEquals("Singleton", json.get(0).get("kind"));
		assertEquals("http://h/svc/Zoo", json.get(1).get("href"));
		assertEquals("EntitySet", json.get(1).get("kind"));
		List<AuthContext> verbose = services("application/json;odata=verbose", "{\"d\":{\"EntitySets\":[\"B\",\"A\"]}}");
		assertEquals("A", verbose.get(0).get("name"));
		assertEquals("http://h/svc/B", verbose.get(1).get("href"));
		// a feed read from a resource URL is kept whole when its entries carry a prefix
		OdataTablesReader r = new OdataTablesReader(new ConnectorContext(null, null));
		r.setContentType("application/atom+xml");
		String feed = "<a:feed xmlns:a=\"http://www.w3.org/2005/Atom\"><a:entry><a:id>http://h/svc/P(1)</a:id></a:entry></a:feed>";
		r.setRawValue(feed);
		assertTrue(r.isFinished());
		r.getXmlContent();
		assertEquals(feed, r.getBufferedContent());
	}
}
