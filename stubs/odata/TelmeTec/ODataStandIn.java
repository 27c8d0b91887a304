package TelmeTec;

import java.io.File;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.olingo.commons.api.data.ContextURL;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlAbstractEdmProvider;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainer;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainerInfo;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlPropertyRef;
import org.apache.olingo.commons.api.edm.provider.CsdlSchema;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpHeader;
import org.apache.olingo.commons.api.http.HttpMethod;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataHttpHandler;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.batch.BatchFacade;
import org.apache.olingo.server.api.deserializer.batch.BatchOptions;
import org.apache.olingo.server.api.deserializer.batch.BatchRequestPart;
import org.apache.olingo.server.api.deserializer.batch.ODataResponsePart;
import org.apache.olingo.server.api.processor.BatchProcessor;
import org.apache.olingo.server.api.processor.CountEntityCollectionProcessor;
import org.apache.olingo.server.api.processor.EntityProcessor;
import org.apache.olingo.server.api.serializer.EntityCollectionSerializerOptions;
import org.apache.olingo.server.api.serializer.EntitySerializerOptions;
import org.apache.olingo.server.api.serializer.ODataSerializer;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriParameter;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.apache.olingo.server.api.uri.UriResourcePrimitiveProperty;
import org.apache.olingo.server.api.uri.queryoption.OrderByItem;
import org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitor;
import org.apache.olingo.server.api.uri.queryoption.expression.Literal;
import org.apache.olingo.server.api.uri.queryoption.expression.Member;
import org.apache.olingo.server.api.uri.queryoption.expression.MethodKind;
import org.apache.olingo.server.api.uri.queryoption.expression.UnaryOperatorKind;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * STAND-IN for a remote OData v4 service, which the OData data source talks to and which cannot be
 * had here. Apache Olingo does the protocol work (service document, CSDL $metadata, URI and
 * $filter/$orderby/$select parsing, JSON and Atom serialization, $batch, X-HTTP-Method tunnelling,
 * error bodies); this class holds two entity sets read from a data file (stubs/odata-data.json)
 * and computes every answer from the request and that data: filtering, ordering, $top/$skip with
 * next links ($skiptoken, PAGE_SIZE rows a page), $count, insert, update (PATCH/MERGE/PUT) and
 * delete with weak etags that change on every update.
 * Start: java -cp <classes and jars> TelmeTec.ODataStandIn [port] [data file]; the service root is
 * http://127.0.0.1:port/odata/.
 */
public class ODataStandIn extends CsdlAbstractEdmProvider implements CountEntityCollectionProcessor, EntityProcessor, BatchProcessor {
	public static int PAGE_SIZE = 2;

	private String namespace;
	private String container;
	private Map<String, JsonNode> sets = new LinkedHashMap<String, JsonNode>();
	private Map<String, List<Entity>> data = new LinkedHashMap<String, List<Entity>>();
	private OData odata;
	private ServiceMetadata metadata;
	private Server server;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		SignInService.check = args.length > 2 && args[2].equals("signin");
		ODataStandIn s = start(port, args.length > 1 ? args[1] : "stubs/odata-data.json");
		System.out.println("OData stand-in at http://127.0.0.1:" + s.getPort() + "/odata/");
		s.server.join();
	}

	/** starts the service on 127.0.0.1 (port 0: a free port) */
	public static ODataStandIn start(int port, String dataFile) throws Exception {
		ODataStandIn s = new ODataStandIn(new ObjectMapper().readTree(new File(dataFile)));
		s.server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) {
				synchronized (s) {
					ODataHttpHandler handler = s.odata.createHandler(s.metadata);
					handler.register(s);
					handler.process(mergeAsPatch(req), resp);
				}
			}
		}), "/odata/*");
		SignInService.mount(context);
		context.addServlet(new ServletHolder(new GraphStandIn(new File(new File(dataFile).getAbsoluteFile().getParentFile(), "graph-data.json"))), "/v1.0/*");
		s.server.setHandler(context);
		s.server.start();
		return s;
	}

	/** MERGE (OData 2/3, also tunnelled in X-HTTP-Method) is served as the PATCH it corresponds to */
	private static HttpServletRequest mergeAsPatch(HttpServletRequest req) {
		return new javax.servlet.http.HttpServletRequestWrapper(req) {
			@Override
			public String getMethod() {
				return "MERGE".equalsIgnoreCase(super.getMethod()) ? "PATCH" : super.getMethod();
			}

			@Override
			public String getHeader(String name) {
				String v = super.getHeader(name);
				return HttpHeader.X_HTTP_METHOD.equalsIgnoreCase(name) && "MERGE".equalsIgnoreCase(v) ? "PATCH" : v;
			}

			@Override
			public java.util.Enumeration<String> getHeaders(String name) {
				String v = getHeader(name);
				return HttpHeader.X_HTTP_METHOD.equalsIgnoreCase(name) && v != null ? Collections.enumeration(Collections.singletonList(v)) : super.getHeaders(name);
			}
		};
	}

	public int getPort() {
		return ((ServerConnector)server.getConnectors()[0]).getLocalPort();
	}

	public void stop() throws Exception {
		server.stop();
	}

	ODataStandIn(JsonNode model) throws Exception {
		namespace = model.get("namespace").asText();
		container = model.get("container").asText();
		for (JsonNode set : model.get("entitySets")) {
			sets.put(set.get("name").asText(), set);
			List<Entity> rows = new ArrayList<Entity>();
			for (JsonNode row : set.get("rows")) {
				Entity e = new Entity();
				for (JsonNode p : set.get("properties"))
					e.addProperty(new org.apache.olingo.commons.api.data.Property(null, p.get(0).asText(), ValueType.PRIMITIVE, toValue(p.get(1).asText(), row.get(p.get(0).asText()))));
				e.setETag("W/\"1\"");
				e.setType(namespace + "." + set.get("type").asText());
				rows.add(e);
			}
			data.put(set.get("name").asText(), rows);
		}
		odata = OData.newInstance();
		metadata = odata.createServiceMetadata(this, new ArrayList<>());
	}

	private static Object toValue(String type, JsonNode v) {
		if (v == null || v.isNull())
			return null;
		switch (type) {
		case "Int32": return v.asInt();
		case "Decimal": return new BigDecimal(v.asText());
		case "Boolean": return v.asBoolean();
		case "DateTimeOffset": return Timestamp.from(OffsetDateTime.parse(v.asText()).toInstant());
		default: return v.asText();
		}
	}

	// ---- model

	@Override
	public CsdlEntityType getEntityType(FullQualifiedName name) {
		for (JsonNode set : sets.values())
			if (set.get("type").asText().equals(name.getName()) && namespace.equals(name.getNamespace())) {
				List<CsdlProperty> props = new ArrayList<CsdlProperty>();
				for (JsonNode p : set.get("properties"))
					props.add(new CsdlProperty().setName(p.get(0).asText()).setType(EdmPrimitiveTypeKind.valueOf(p.get(1).asText()).getFullQualifiedName())
							.setNullable(!p.get(0).asText().equals(set.get("key").asText())).setPrecision(p.get(1).asText().equals("Decimal") ? 18 : null).setScale(p.get(1).asText().equals("Decimal") ? 2 : null));
				return new CsdlEntityType().setName(name.getName()).setProperties(props)
						.setKey(Collections.singletonList(new CsdlPropertyRef().setName(set.get("key").asText())));
			}
		return null;
	}

	@Override
	public CsdlEntitySet getEntitySet(FullQualifiedName containerName, String name) {
		JsonNode set = sets.get(name);
		return set == null ? null : new CsdlEntitySet().setName(name).setType(new FullQualifiedName(namespace, set.get("type").asText()));
	}

	@Override
	public CsdlEntityContainer getEntityContainer() {
		List<CsdlEntitySet> list = new ArrayList<CsdlEntitySet>();
		for (String name : sets.keySet())
			list.add(getEntitySet(null, name));
		return new CsdlEntityContainer().setName(container).setEntitySets(list);
	}

	@Override
	public CsdlEntityContainerInfo getEntityContainerInfo(FullQualifiedName name) {
		return new CsdlEntityContainerInfo().setContainerName(new FullQualifiedName(namespace, container));
	}

	@Override
	public List<CsdlSchema> getSchemas() {
		List<CsdlEntityType> types = new ArrayList<CsdlEntityType>();
		for (JsonNode set : sets.values())
			types.add(getEntityType(new FullQualifiedName(namespace, set.get("type").asText())));
		return Collections.singletonList(new CsdlSchema().setNamespace(namespace).setEntityTypes(types).setEntityContainer(getEntityContainer()));
	}

	// ---- processors

	@Override
	public void init(OData odata, ServiceMetadata metadata) {
	}

	@Override
	public void readEntityCollection(ODataRequest request, ODataResponse response, UriInfo uri, ContentType format) throws ODataApplicationException, org.apache.olingo.server.api.serializer.SerializerException {
		EdmEntitySet set = entitySet(uri);
		List<Entity> rows = query(set, uri);
		int skip = uri.getSkipOption() == null ? 0 : uri.getSkipOption().getValue();
		int top = uri.getTopOption() == null ? Integer.MAX_VALUE : uri.getTopOption().getValue();
		int offset = uri.getSkipTokenOption() == null ? 0 : Integer.parseInt(uri.getSkipTokenOption().getValue());
		int last = (int)Math.min(rows.size(), (long)skip + top);
		int from = Math.min(skip + offset, last), to = Math.min(from + PAGE_SIZE, last);
		EntityCollection page = new EntityCollection();
		for (Entity e : rows.subList(from, to))
			page.getEntities().add(withId(request, set, e));
		if (to < last) {
			String query = request.getRawQueryPath() == null ? "" : request.getRawQueryPath().replaceAll("&?\\$skiptoken=[^&]*", "");
			page.setNext(URI.create(request.getRawBaseUri() + "/" + set.getName() + "?" + (query.isEmpty() ? "" : query + "&") + "$skiptoken=" + (to - skip)));
		}
		boolean count = uri.getCountOption() != null && uri.getCountOption().getValue();
		if (count)
			page.setCount(rows.size());
		ODataSerializer serializer = odata.createSerializer(format);
		String select = odata.createUriHelper().buildContextURLSelectList(set.getEntityType(), null, uri.getSelectOption());
		EntityCollectionSerializerOptions options = EntityCollectionSerializerOptions.with()
				.contextURL(ContextURL.with().entitySet(set).selectList(select).serviceRoot(URI.create(request.getRawBaseUri() + "/")).build())
				.id(request.getRawBaseUri() + "/" + set.getName()).count(uri.getCountOption()).select(uri.getSelectOption()).build();
		response.setContent(serializer.entityCollection(metadata, set.getEntityType(), page, options).getContent());
		response.setStatusCode(HttpStatusCode.OK.getStatusCode());
		response.setHeader(HttpHeader.CONTENT_TYPE, format.toContentTypeString());
	}

	@Override
	public void countEntityCollection(ODataRequest request, ODataResponse response, UriInfo uri) throws ODataApplicationException {
		response.setContent(new java.io.ByteArrayInputStream(String.valueOf(query(entitySet(uri), uri).size()).getBytes()));
		response.setStatusCode(HttpStatusCode.OK.getStatusCode());
		response.setHeader(HttpHeader.CONTENT_TYPE, ContentType.TEXT_PLAIN.toContentTypeString());
	}

	@Override
	public void readEntity(ODataRequest request, ODataResponse response, UriInfo uri, ContentType format) throws ODataApplicationException, org.apache.olingo.server.api.serializer.SerializerException {
		EdmEntitySet set = entitySet(uri);
		writeEntity(request, response, set, find(set, uri), format, HttpStatusCode.OK);
	}

	@Override
	public void createEntity(ODataRequest request, ODataResponse response, UriInfo uri, ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException, org.apache.olingo.server.api.deserializer.DeserializerException, org.apache.olingo.server.api.serializer.SerializerException {
		EdmEntitySet set = entitySet(uri);
		Entity e = odata.createDeserializer(requestFormat).entity(request.getBody(), set.getEntityType()).getEntity();
		String key = sets.get(set.getName()).get("key").asText();
		Entity created = new Entity();
		for (JsonNode p : sets.get(set.getName()).get("properties")) {
			org.apache.olingo.commons.api.data.Property given = e.getProperty(p.get(0).asText());
			created.addProperty(new org.apache.olingo.commons.api.data.Property(null, p.get(0).asText(), ValueType.PRIMITIVE, given == null ? null : given.getValue()));
		}
		if (created.getProperty(key).getValue() == null && propertyType(set, key).equals("Int32")) {
			int max = 0;
			for (Entity r : data.get(set.getName()))
				max = Math.max(max, (Integer)r.getProperty(key).getValue());
			created.getProperty(key).setValue(ValueType.PRIMITIVE, max + 1);
		}
		if (created.getProperty(key).getValue() == null)
			throw new ODataApplicationException("The key property " + key + " must be given.", 400, Locale.ROOT);
		for (Entity r : data.get(set.getName()))
			if (compare(value(r, key), value(created, key)) == 0)
				throw new ODataApplicationException("An entity with the key " + value(created, key) + " already exists.", 409, Locale.ROOT);
		created.setETag("W/\"1\"");
		created.setType(set.getEntityType().getFullQualifiedName().getFullQualifiedNameAsString());
		data.get(set.getName()).add(created);
		writeEntity(request, response, set, created, responseFormat, HttpStatusCode.CREATED);
	}

	@Override
	public void updateEntity(ODataRequest request, ODataResponse response, UriInfo uri, ContentType requestFormat, ContentType responseFormat) throws ODataApplicationException, org.apache.olingo.server.api.deserializer.DeserializerException {
		EdmEntitySet set = entitySet(uri);
		Entity current = find(set, uri);
		checkEtag(request, current);
		Entity given = odata.createDeserializer(requestFormat).entity(request.getBody(), set.getEntityType()).getEntity();
		String key = sets.get(set.getName()).get("key").asText();
		for (org.apache.olingo.commons.api.data.Property p : current.getProperties()) {
			org.apache.olingo.commons.api.data.Property n = given.getProperty(p.getName());
			if (p.getName().equals(key))
				continue;
			if (n != null)
				p.setValue(ValueType.PRIMITIVE, n.getValue());
			else if (request.getMethod() == HttpMethod.PUT)
				p.setValue(ValueType.PRIMITIVE, null);
		}
		int version = Integer.parseInt(current.getETag().replaceAll("[^0-9]", "")) + 1;
		current.setETag("W/\"" + version + "\"");
		response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
		response.setHeader(HttpHeader.ETAG, current.getETag());
	}

	@Override
	public void deleteEntity(ODataRequest request, ODataResponse response, UriInfo uri) throws ODataApplicationException {
		EdmEntitySet set = entitySet(uri);
		Entity current = find(set, uri);
		checkEtag(request, current);
		data.get(set.getName()).remove(current);
		response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
	}

	@Override
	public void processBatch(BatchFacade facade, ODataRequest request, ODataResponse response) throws ODataApplicationException, org.apache.olingo.server.api.ODataLibraryException {
		String boundary = facade.extractBoundaryFromContentType(request.getHeader(HttpHeader.CONTENT_TYPE));
		List<BatchRequestPart> parts = odata.createFixedFormatDeserializer().parseBatchRequest(request.getBody(), boundary,
				BatchOptions.with().rawBaseUri(request.getRawBaseUri()).rawServiceResolutionUri(request.getRawServiceResolutionUri()).build());
		List<ODataResponsePart> answers = new ArrayList<ODataResponsePart>();
		for (BatchRequestPart part : parts)
			answers.add(facade.handleBatchRequest(part));
		String responseBoundary = "batchresponse_" + UUID.randomUUID();
		response.setContent(odata.createFixedFormatSerializer().batchResponse(answers, responseBoundary));
		response.setHeader(HttpHeader.CONTENT_TYPE, "multipart/mixed; boundary=" + responseBoundary);
		response.setStatusCode(HttpStatusCode.OK.getStatusCode());
	}

	/** each request of a change set is answered on its own (the client reads one result per part) */
	@Override
	public ODataResponsePart processChangeSet(BatchFacade facade, List<ODataRequest> requests) throws ODataApplicationException, org.apache.olingo.server.api.ODataLibraryException {
		List<ODataResponse> answers = new ArrayList<ODataResponse>();
		for (ODataRequest r : requests)
			answers.add(facade.handleODataRequest(r));
		return new ODataResponsePart(answers, true);
	}

	// ---- data

	private EdmEntitySet entitySet(UriInfo uri) {
		return ((UriResourceEntitySet)uri.getUriResourceParts().get(0)).getEntitySet();
	}

	private String propertyType(EdmEntitySet set, String property) {
		for (JsonNode p : sets.get(set.getName()).get("properties"))
			if (p.get(0).asText().equals(property))
				return p.get(1).asText();
		return "";
	}

	private List<Entity> query(EdmEntitySet set, UriInfo uri) throws ODataApplicationException {
		List<Entity> rows = new ArrayList<Entity>();
		for (Entity e : data.get(set.getName()))
			if (uri.getFilterOption() == null || Boolean.TRUE.equals(eval(uri.getFilterOption().getExpression(), e)))
				rows.add(e);
		if (uri.getOrderByOption() != null) {
			ODataApplicationException[] failure = new ODataApplicationException[1];
			rows.sort((a, b) -> {
				try {
					for (OrderByItem item : uri.getOrderByOption().getOrders()) {
						int c = compare(eval(item.getExpression(), a), eval(item.getExpression(), b));
						if (c != 0)
							return item.isDescending() ? -c : c;
					}
				}
				catch (ODataApplicationException ex) {
					failure[0] = ex;
				}
				return 0;
			});
			if (failure[0] != null)
				throw failure[0];
		}
		return rows;
	}

	private Entity find(EdmEntitySet set, UriInfo uri) throws ODataApplicationException {
		List<UriParameter> keys = ((UriResourceEntitySet)uri.getUriResourceParts().get(0)).getKeyPredicates();
		for (Entity e : data.get(set.getName())) {
			boolean match = true;
			for (UriParameter k : keys)
				match &= compare(value(e, k.getName()), literal(k.getText(), propertyType(set, k.getName()))) == 0;
			if (match)
				return e;
		}
		throw new ODataApplicationException("No entity of " + set.getName() + " has that key.", 404, Locale.ROOT);
	}

	private void checkEtag(ODataRequest request, Entity e) throws ODataApplicationException {
		try {
			odata.createETagHelper().checkChangePreconditions(e.getETag(), request.getHeaders(HttpHeader.IF_MATCH), request.getHeaders(HttpHeader.IF_NONE_MATCH));
		}
		catch (org.apache.olingo.server.api.etag.PreconditionException ex) {
			throw new ODataApplicationException("The entity has changed (etag " + e.getETag() + ").", 412, Locale.ROOT);
		}
	}

	private Entity withId(ODataRequest request, EdmEntitySet set, Entity e) {
		String key = sets.get(set.getName()).get("key").asText();
		Object v = e.getProperty(key).getValue();
		String literal = v instanceof String ? "'" + ((String)v).replace("'", "''") + "'" : String.valueOf(v);
		e.setId(URI.create(request.getRawBaseUri() + "/" + set.getName() + "(" + literal.replace(" ", "%20") + ")"));
		return e;
	}

	private void writeEntity(ODataRequest request, ODataResponse response, EdmEntitySet set, Entity e, ContentType format, HttpStatusCode status) throws org.apache.olingo.server.api.serializer.SerializerException {
		EdmEntityType type = set.getEntityType();
		EntitySerializerOptions options = EntitySerializerOptions.with()
				.contextURL(ContextURL.with().entitySet(set).suffix(ContextURL.Suffix.ENTITY).serviceRoot(URI.create(request.getRawBaseUri() + "/")).build()).build();
		response.setContent(odata.createSerializer(format).entity(metadata, type, withId(request, set, e), options).getContent());
		response.setStatusCode(status.getStatusCode());
		response.setHeader(HttpHeader.CONTENT_TYPE, format.toContentTypeString());
		response.setHeader(HttpHeader.ETAG, e.getETag());
		if (status == HttpStatusCode.CREATED)
			response.setHeader(HttpHeader.LOCATION, e.getId().toString());
	}

	// ---- $filter and $orderby evaluation

	private static Object value(Entity e, String name) {
		org.apache.olingo.commons.api.data.Property p = e.getProperty(name);
		return p == null ? null : normal(p.getValue());
	}

	/** numbers as BigDecimal, points in time as Instant */
	private static Object normal(Object v) {
		if (v instanceof Number)
			return new BigDecimal(v.toString());
		if (v instanceof java.util.Date)
			return ((java.util.Date)v).toInstant();
		if (v instanceof java.util.Calendar)
			return ((java.util.Calendar)v).toInstant();
		return v;
	}

	private static Object literal(String text, String type) throws ODataApplicationException {
		if (text == null || text.equals("null"))
			return null;
		try {
			if (text.startsWith("'"))
				return text.substring(1, text.length() - 1).replace("''", "'");
			if (text.equals("true") || text.equals("false"))
				return Boolean.valueOf(text);
			if (type.contains("DateTimeOffset") || text.matches("\\d{4}-\\d\\d-\\d\\dT.*"))
				return OffsetDateTime.parse(text).toInstant();
			return new BigDecimal(text.replaceAll("[mMdDfFlL]$", ""));
		}
		catch (RuntimeException ex) {
			throw new ODataApplicationException("The literal " + text + " is not valid.", 400, Locale.ROOT);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b) {
		if (a == null || b == null)
			return a == b ? 0 : (a == null ? -1 : 1);
		if (a instanceof Instant && b instanceof String)
			b = OffsetDateTime.parse((String)b).toInstant();
		if (a.getClass() != b.getClass())
			return a.toString().compareTo(b.toString());
		return ((Comparable)a).compareTo(b);
	}

	private Object eval(Expression expression, Entity e) throws ODataApplicationException {
		try {
			return expression.accept(new ExpressionVisitor<Object>() {
				public Object visitMember(Member m) throws ODataApplicationException {
					return value(e, ((UriResourcePrimitiveProperty)m.getResourcePath().getUriResourceParts().get(0)).getProperty().getName());
				}

				public Object visitLiteral(Literal l) throws ODataApplicationException {
					return literal(l.getText(), l.getType() == null ? "" : l.getType().getName());
				}

				public Object visitUnaryOperator(UnaryOperatorKind op, Object v) {
					return op == UnaryOperatorKind.NOT ? (Object)!Boolean.TRUE.equals(v) : (v == null ? null : ((BigDecimal)v).negate());
				}

				public Object visitBinaryOperator(BinaryOperatorKind op, Object l, Object r) throws ODataApplicationException {
					switch (op) {
					case AND: return Boolean.TRUE.equals(l) && Boolean.TRUE.equals(r);
					case OR: return Boolean.TRUE.equals(l) || Boolean.TRUE.equals(r);
					case EQ: return compare(l, r) == 0;
					case NE: return compare(l, r) != 0;
					case GT: return l != null && r != null && compare(l, r) > 0;
					case GE: return l != null && r != null && compare(l, r) >= 0;
					case LT: return l != null && r != null && compare(l, r) < 0;
					case LE: return l != null && r != null && compare(l, r) <= 0;
					case ADD: return ((BigDecimal)l).add((BigDecimal)r);
					case SUB: return ((BigDecimal)l).subtract((BigDecimal)r);
					case MUL: return ((BigDecimal)l).multiply((BigDecimal)r);
					case DIV: return ((BigDecimal)l).divide((BigDecimal)r, java.math.MathContext.DECIMAL64);
					case MOD: return ((BigDecimal)l).remainder((BigDecimal)r);
					default: throw new ODataApplicationException("The operator " + op + " is not supported.", 501, Locale.ROOT);
					}
				}

				public Object visitBinaryOperator(BinaryOperatorKind op, Object l, List<Object> r) throws ODataApplicationException {
					for (Object v : r)
						if (compare(l, v) == 0)
							return true;
					return false;
				}

				public Object visitMethodCall(MethodKind m, List<Object> a) throws ODataApplicationException {
					Object x = a.isEmpty() ? null : a.get(0);
					String s = x == null ? null : x.toString();
					switch (m) {
					case CONTAINS: return s != null && s.contains(a.get(1).toString());
					case SUBSTRINGOF: return a.get(1) != null && a.get(1).toString().contains(s);
					case STARTSWITH: return s != null && s.startsWith(a.get(1).toString());
					case ENDSWITH: return s != null && s.endsWith(a.get(1).toString());
					case TOLOWER: return s == null ? null : s.toLowerCase();
					case TOUPPER: return s == null ? null : s.toUpperCase();
					case TRIM: return s == null ? null : s.trim();
					case LENGTH: return s == null ? null : new BigDecimal(s.length());
					case INDEXOF: return s == null ? null : new BigDecimal(s.indexOf(a.get(1).toString()));
					case CONCAT: return String.valueOf(x) + a.get(1);
					case SUBSTRING: {
						int from = ((BigDecimal)a.get(1)).intValue();
						return a.size() > 2 ? s.substring(from, Math.min(s.length(), from + ((BigDecimal)a.get(2)).intValue())) : s.substring(from);
					}
					case YEAR: return part(x, java.time.temporal.ChronoField.YEAR);
					case MONTH: return part(x, java.time.temporal.ChronoField.MONTH_OF_YEAR);
					case DAY: return part(x, java.time.temporal.ChronoField.DAY_OF_MONTH);
					case HOUR: return part(x, java.time.temporal.ChronoField.HOUR_OF_DAY);
					case MINUTE: return part(x, java.time.temporal.ChronoField.MINUTE_OF_HOUR);
					case SECOND: return part(x, java.time.temporal.ChronoField.SECOND_OF_MINUTE);
					case ROUND: return ((BigDecimal)x).setScale(0, java.math.RoundingMode.HALF_UP);
					case FLOOR: return ((BigDecimal)x).setScale(0, java.math.RoundingMode.FLOOR);
					case CEILING: return ((BigDecimal)x).setScale(0, java.math.RoundingMode.CEILING);
					case NOW: return Instant.now();
					default: throw new ODataApplicationException("The function " + m + " is not supported.", 501, Locale.ROOT);
					}
				}

				private Object part(Object x, java.time.temporal.ChronoField f) {
					return x == null ? null : new BigDecimal(((Instant)x).atOffset(java.time.ZoneOffset.UTC).get(f));
				}

				public Object visitLambdaExpression(String f, String v, Expression ex) throws ODataApplicationException {
					throw new ODataApplicationException("Lambda expressions are not supported.", 501, Locale.ROOT);
				}

				public Object visitAlias(String a) throws ODataApplicationException {
					throw new ODataApplicationException("Aliases are not supported.", 501, Locale.ROOT);
				}

				public Object visitTypeLiteral(org.apache.olingo.commons.api.edm.EdmType t) throws ODataApplicationException {
					throw new ODataApplicationException("Type literals are not supported.", 501, Locale.ROOT);
				}

				public Object visitLambdaReference(String v) throws ODataApplicationException {
					throw new ODataApplicationException("Lambda references are not supported.", 501, Locale.ROOT);
				}

				public Object visitEnum(org.apache.olingo.commons.api.edm.EdmEnumType t, List<String> v) throws ODataApplicationException {
					throw new ODataApplicationException("Enumerations are not supported.", 501, Locale.ROOT);
				}
			});
		}
		catch (org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitException ex) {
			throw new ODataApplicationException(ex.getMessage(), 400, Locale.ROOT);
		}
		catch (ClassCastException | NullPointerException ex) {
			throw new ODataApplicationException("The filter compares values of different types.", 400, Locale.ROOT);
		}
	}
}
