package TelmeTec;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * STAND-IN for the Microsoft Graph v1.0 REST service (https://graph.microsoft.com/v1.0/), which the
 * Graph providers talk to and which cannot be had here. ODataStandIn mounts it at /v1.0/. It holds
 * the entity sets of a data file (stubs/graph-data.json; every property a string, key "id") in
 * memory and computes each answer from the request: the JSON service document and CSDL $metadata,
 * GET of a set or of one entity, under users/{id}, groups/{id} and mailfolders/{id} (the rows whose
 * UserId, GroupId or ParentFolderId is that id; "me" is the data file's signed-in user), $orderby
 * on one property, pages of PAGE_SIZE rows with @odata.nextLink ($skiptoken), POST that creates an
 * entity (a conversation from its topic and first post) and POST messages/{id}/move. Data requests
 * without a bearer token are refused with 401, errors come as {"error":{"code","message"}}.
 */
public class GraphStandIn extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final Map<String, String> PARENTS = Map.of("users", "UserId", "groups", "GroupId", "mailfolders", "ParentFolderId");
	private final JsonNode model;
	private final Map<String, List<ObjectNode>> data = new LinkedHashMap<String, List<ObjectNode>>();
	private int created = 0;

	public GraphStandIn(File dataFile) throws Exception {
		model = JSON.readTree(dataFile);
		for (JsonNode set : model.get("entitySets")) {
			List<ObjectNode> rows = new ArrayList<ObjectNode>();
			set.get("rows").forEach(r -> rows.add((ObjectNode)r));
			data.put(set.get("name").asText(), rows);
		}
	}

	@Override
	protected synchronized void service(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
		String base = req.getRequestURL().substring(0, req.getRequestURL().indexOf("/v1.0/") + 6);
		String path = req.getPathInfo() == null ? "" : req.getPathInfo().replaceAll("^/+|/+$", "");
		try {
			if (path.isEmpty())
				send(resp, 200, "application/json", serviceDocument(base));
			else if (path.equals("$metadata"))
				send(resp, 200, "application/xml", metadata());
			else if (!String.valueOf(req.getHeader("Authorization")).matches("(?i)bearer \\S+"))
				error(resp, 401, "InvalidAuthenticationToken", "Access token is empty.");
			else
				route(req, resp, base, path.split("/"));
		}
		catch (IllegalArgumentException e) {
			error(resp, 404, "ResourceNotFound", e.getMessage());
		}
		catch (com.fasterxml.jackson.core.JsonProcessingException e) {
			error(resp, 400, "BadRequest", "Invalid JSON in the request body: " + e.getOriginalMessage());
		}
	}

	private void route(HttpServletRequest req, HttpServletResponse resp, String base, String[] segments) throws java.io.IOException {
		// parent segments (users/{id}, groups/{id}, mailfolders/{id}) narrow the rows of the set that follows
		Map<String, String> parents = new LinkedHashMap<String, String>();
		int i = 0;
		if (segments[0].equalsIgnoreCase("me")) {
			parents.put("UserId", model.get("me").asText());
			i = 1;
		}
		while (i + 2 < segments.length && PARENTS.containsKey(segments[i].toLowerCase())) {
			parents.put(PARENTS.get(segments[i].toLowerCase()), segments[i + 1].equalsIgnoreCase("me") ? model.get("me").asText() : segments[i + 1]);
			i += 2;
		}
		if (i >= segments.length)
			throw new IllegalArgumentException("Resource not found for the segment '" + segments[segments.length - 1] + "'.");
		String set = setName(segments[i]);
		List<ObjectNode> rows = new ArrayList<ObjectNode>();
		for (ObjectNode r : data.get(set))
			if (parents.entrySet().stream().allMatch(p -> !r.has(p.getKey()) || p.getValue().equals(r.get(p.getKey()).asText())))
				rows.add(r);
		String id = i + 1 < segments.length ? segments[i + 1] : null;
		ObjectNode entity = id == null ? null : rows.stream().filter(r -> id.equals(r.get("id").asText())).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("The " + set + " entity '" + id + "' does not exist."));
		if (req.getMethod().equals("GET") && id == null)
			send(resp, 200, "application/json", page(req, base, set, rows));
		else if (req.getMethod().equals("GET") && i + 2 == segments.length)
			send(resp, 200, "application/json", JSON.writeValueAsString(entity));
		else if (req.getMethod().equals("POST") && id == null)
			send(resp, 201, "application/json", JSON.writeValueAsString(create(set, parents, JSON.readTree(req.getInputStream()))));
		else if (req.getMethod().equals("POST") && i + 3 == segments.length && segments[i + 2].equalsIgnoreCase("move") && set.equals("messages")) {
			JsonNode destination = JSON.readTree(req.getInputStream()).get("DestinationId");
			if (destination == null || destination.asText().isEmpty())
				error(resp, 400, "ErrorInvalidRequest", "DestinationId is required.");
			else
				send(resp, 201, "application/json", JSON.writeValueAsString(entity.put("ParentFolderId", destination.asText())));
		}
		else
			error(resp, 405, "MethodNotAllowed", req.getMethod() + " is not allowed on this resource.");
	}

	private String setName(String segment) {
		for (String s : data.keySet())
			if (s.equalsIgnoreCase(segment))
				return s;
		throw new IllegalArgumentException("Resource not found for the segment '" + segment + "'.");
	}

	/** one page of rows in $orderby order; the next link skips the rows sent */
	private String page(HttpServletRequest req, String base, String set, List<ObjectNode> rows) throws java.io.IOException {
		String orderby = req.getParameter("$orderby");
		if (orderby != null && !orderby.isBlank()) {
			String[] o = orderby.trim().split("\\s+");
			Comparator<ObjectNode> c = Comparator.comparing(r -> r.path(o[0]).asText());
			rows.sort(o.length > 1 && o[1].equalsIgnoreCase("desc") ? c.reversed() : c);
		}
		int skip = req.getParameter("$skiptoken") == null ? 0 : Integer.parseInt(req.getParameter("$skiptoken"));
		int top = req.getParameter("$top") == null ? Integer.MAX_VALUE : Integer.parseInt(req.getParameter("$top"));
		int end = Math.min(Math.min(rows.size(), skip + ODataStandIn.PAGE_SIZE), top);
		ObjectNode reply = JSON.createObjectNode().put("@odata.context", base + "$metadata#" + set);
		ArrayNode value = reply.putArray("value");
		for (int n = skip; n < end; n++)
			value.add(rows.get(n));
		if (end < Math.min(rows.size(), top)) {
			String query = req.getQueryString() == null ? "" : req.getQueryString().replaceAll("&?(\\$|%24)skiptoken=\\d+", "");
			reply.put("@odata.nextLink", req.getRequestURL() + "?" + (query.isEmpty() ? "" : query + "&") + "$skiptoken=" + end);
		}
		return JSON.writeValueAsString(reply);
	}

	/** a new entity of the set from the body's declared properties (a conversation from its topic and first post) and the parent ids */
	private ObjectNode create(String set, Map<String, String> parents, JsonNode body) {
		ObjectNode row = JSON.createObjectNode().put("id", set.substring(0, 1) + "n" + (++created));
		for (JsonNode p : declaration(set).get("properties"))
			if (body.hasNonNull(p.asText()) && !p.asText().equals("id"))
				row.put(p.asText(), body.get(p.asText()).asText());
		JsonNode post = body.path("threads").path(0).path("posts").path(0);
		if (set.equals("conversations") && !post.isMissingNode())
			row.put("preview", post.path("body").path("content").asText());
		for (Map.Entry<String, String> p : parents.entrySet())
			if (declaration(set).get("properties").toString().contains("\"" + p.getKey() + "\""))
				row.put(p.getKey(), p.getValue());
		data.get(set).add(row);
		return row;
	}

	private JsonNode declaration(String set) {
		for (JsonNode s : model.get("entitySets"))
			if (s.get("name").asText().equals(set))
				return s;
		return null;
	}

	private String serviceDocument(String base) throws java.io.IOException {
		ObjectNode doc = JSON.createObjectNode().put("@odata.context", base + "$metadata");
		ArrayNode value = doc.putArray("value");
		for (String set : data.keySet())
			value.addObject().put("name", set).put("kind", "EntitySet").put("url", set);
		return JSON.writeValueAsString(doc);
	}

	private String metadata() {
		String ns = model.get("namespace").asText();
		StringBuilder types = new StringBuilder(), sets = new StringBuilder();
		for (JsonNode s : model.get("entitySets")) {
			types.append("<EntityType Name=\"").append(s.get("type").asText()).append("\"><Key><PropertyRef Name=\"id\"/></Key>");
			for (JsonNode p : s.get("properties"))
				types.append("<Property Name=\"").append(p.asText()).append("\" Type=\"Edm.String\"").append(p.asText().equals("id") ? " Nullable=\"false\"" : "").append("/>");
			types.append("</EntityType>");
			sets.append("<EntitySet Name=\"").append(s.get("name").asText()).append("\" EntityType=\"").append(ns).append('.').append(s.get("type").asText()).append("\"/>");
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><edmx:Edmx Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\"><edmx:DataServices>"
				+ "<Schema Namespace=\"" + ns + "\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\">" + types
				+ "<EntityContainer Name=\"GraphService\">" + sets + "</EntityContainer></Schema></edmx:DataServices></edmx:Edmx>";
	}

	private static void send(HttpServletResponse resp, int status, String type, String body) throws java.io.IOException {
		resp.setStatus(status);
		resp.setContentType(type + ";charset=utf-8");
		resp.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
	}

	private static void error(HttpServletResponse resp, int status, String code, String message) throws java.io.IOException {
		ObjectNode e = JSON.createObjectNode();
		e.putObject("error").put("code", code).put("message", message);
		send(resp, status, "application/json", JSON.writeValueAsString(e));
	}
}
