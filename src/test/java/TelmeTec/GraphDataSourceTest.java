package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Graph URLs GraphDataSource builds from the identity columns of a WHERE clause, against the
 * Graph stand-in (which answers each path from its data).
 */
class GraphDataSourceTest {
	static ODataStandIn service;
	static ConnectionContext connection;
	static String root;
	static GraphDataSource last;

	@BeforeAll
	static void start() throws Exception {
		service = ODataStandIn.start(0, "stubs/odata-data.json");
		root = "http://127.0.0.1:" + service.getPort() + "/v1.0/";
		connection = new DefaultConnection("Url=" + root + ";UseIdUrl=false;OAuthAccessToken=t1");
	}

	@AfterAll
	static void stop() throws Exception {
		service.stop();
	}

	/** runs the provider on the query; returns the URL it read, then the rows' ids */
	static List<String> select(String sql) throws Exception {
		Hashtable<String, Object> vars = new Hashtable<String, Object>();
		vars.put("connection", connection);
		vars.put("query", GraphQuery.parse(sql));
		ConnectorContext ctx = new ConnectorContext(null, vars);
		GraphDataSource provider = last = new GraphDataSource();
		provider.execute(ctx);
		ctx.flush();
		List<String> result = new ArrayList<String>();
		result.add(provider.queryUrl.replace(root, "/"));
		for (AuthContext row : ctx.getRows())
			result.add(row.get("id"));
		return result;
	}

	@Test
	void groupIdComesBeforeUserIdAndFolderFollows() throws Exception {
		assertEquals(List.of("/groups/g1/conversations", "c1"), select("SELECT * FROM conversations WHERE GroupId = 'g1' AND UserId = 'u2'"));
		assertEquals(List.of("/users/u2/mailfolders/inbox/messages", "m4"), select("SELECT * FROM messages WHERE UserId = 'u2' AND ParentFolderId = 'inbox'"));
		// a folder alone is the signed-in user's
		assertEquals(List.of("/users/me/mailfolders/archive/messages", "m3"), select("SELECT * FROM messages WHERE ParentFolderId = 'archive'"));
	}

	@Test
	void idReadsOneEntity() throws Exception {
		assertEquals(List.of("/users/u1/messages/m2", "m2"), select("SELECT * FROM messages WHERE UserId = 'u1' AND id = 'm2'"));
		// without a user the item is looked up under me/, users and groups at the root
		assertEquals(List.of("/me/messages/m1", "m1"), select("SELECT * FROM messages WHERE id = 'm1'"));
		assertEquals(List.of("/groups/g2", "g2"), select("SELECT * FROM groups WHERE id = 'g2'"));
		ODataException e = assertThrows(ODataException.class, () -> select("SELECT * FROM messages WHERE id = 'm4'"));
		assertEquals("Server reported error: The messages entity 'm4' does not exist.", e.getMessage());
		// a file is read at its drive item, also when a user is given (the stand-in has no drive)
		assertThrows(ODataException.class, () -> select("SELECT * FROM files WHERE UserId = 'u1' AND id = 'f1'"));
		assertEquals(root + "me/drive/items/f1", last.queryUrl);
	}

	@Test
	void emptyArrayOfAReplyStaysAnArray() throws Exception {
		// as HubspotRequest reads a reply: nested values as their JSON text
		ResponseParser parser = new ResponseParser(new ConnectorContext(null, new Hashtable<String, Object>()));
		parser.setFlatten(false);
		parser.pushAll = true;
		parser.parse("[{\"id\": \"m1\", \"tags\": [], \"to\": [\"a\"], \"from\": {}}]", new Hashtable(), "/json/", true);
		AuthContext row = parser.getRows().get(0);
		assertEquals(List.of("[]", "[\"a\"]", "{}"), List.of(row.get("tags"), row.get("to"), row.get("from")));
	}

	@Test
	void conversationsNeedAGroup() {
		ODataException e = assertThrows(ODataException.class, () -> select("SELECT * FROM conversations WHERE topic = 'x'"));
		assertEquals("Column GroupId is required", e.getMessage());
	}
}
