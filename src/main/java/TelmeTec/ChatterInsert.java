/*
 * Turns an insert on a table into a REST request: execute picks a URL path from the table name and
 * the connection properties, builds a JSON body for the conversations table, then hands off to the
 * inherited perform step. prepare and applyProperties run first, so the url, groupid and userid
 * properties read afterwards are already filled in, and isQuery, requestUrl and entityName are set
 * just before perform, which runs last.
 */
package TelmeTec;

public class ChatterInsert extends RestOperation implements ConnectorProvider
{
	protected GraphQuery query = null;

	@Override
	public void execute(ConnectorContext context) throws ExceptionFactoryError
	{
		super.prepare(context);

		// Set the connection properties in the provider
		ConnectorUtil.applyProperties(context, properties, this);

		// The query is taken from the context attribute "query", and the name of its table decides
		// every branch below.
		query = (GraphQuery) context.getAttribute("query");
		String table = query.getTable().getName();
		String baseUrl = properties.get("url");
		String resourcePath = "";

		if(StringUtil.equalsIgnoreCase(table, "files"))
			throw ExceptionFactory.create("500", "This table does not support '{0}'.", new Object[] {"inserts. Please use UploadFile Stored Procedure instead."});
		// Conversations go to groups/<groupid> and need both a groupid property and a topic value;
		// all other tables go to users/<userid>, or to users/me when userid is empty.
		if(StringUtil.equalsIgnoreCase(table, "conversations"))
		{
			String groupid = properties.get("groupid");
			if(StringUtil.isNullOrEmpty(groupid))
				throw ExceptionFactory.create("500", "Column {0} is required", new Object[] {"GroupId"});

			resourcePath = "groups/" + groupid;
			properties.set("postdata", buildPostData());
		}
		else
		{
			String userId = properties.get("userid");
			resourcePath = "users/" + (!StringUtil.isNullOrEmpty(userId) ? userId : "me");
		}
		// Users and groups clear the path so the request goes to the base url itself; no separator
		// is added, so the url is baseUrl directly followed by the path.
		if(StringUtil.equalsIgnoreCase(table, "users") || StringUtil.equalsIgnoreCase(table, "groups"))
			resourcePath = "";

		String url = baseUrl + resourcePath;

		this.isQuery = false;
		this.requestUrl = url;
		this.entityName = table;

		super.perform(context);
	}

	/**
	 * Builds the JSON by hand with quoteJson on each value: topic is required, and a single thread
	 * holding one post is added only when content or newparticipants has a value.
	 */
	protected String buildPostData() throws ExceptionFactoryError {
		StringBuilder postData = new StringBuilder();
		String content = values.getValue("content");
		String newParticipants = values.getValue("newparticipants");
		String topic = values.getValue("topic");

		if(StringUtil.isNullOrEmpty(topic))
			throw ExceptionFactory.create("500", "Column {0} is required", new Object[] {"Topic"});

		postData.append("{\n" + "\"topic\": " + StringUtil.quoteJson(topic));

		if (!StringUtil.isNullOrEmpty(content) || !StringUtil.isNullOrEmpty(newParticipants) )
		{
			postData.append(",\n" + "\"threads\": [{\n" +
			" \"posts\": [{");
			if (!StringUtil.isNullOrEmpty(content))
				postData.append("\n" +
					  " \"body\": {\n" +
					  "  \"content\": " + StringUtil.quoteJson(content) + "\n" +
					  "  }" + (StringUtil.isNullOrEmpty(newParticipants) ? "" : ","));

			if(!StringUtil.isNullOrEmpty(newParticipants))
			{
				postData.append("\n" +
					  " \"newParticipants\": [");

				String[] participants = StringUtil.split(newParticipants, ";");
				for (String p : participants)
				{
					String[] props = StringUtil.split(p, ",");
					// A comma goes first unless the last character written is the opening "[", so
					// only the first participant goes without one.
					postData.append((postData.charAt(postData.length() - 1) == '[' ? "" : ",") + "{\n" +
					  "  \"emailAddress\": {\n" +
					  "\t\"name\": " + StringUtil.quoteJson(props[0]) + ", \n" +
					  "\t \"address\": " + StringUtil.quoteJson(props[1]) + "\n" +
					  "\t}\n" +
					  "  }");
				}
				postData.append("]");
			}
			postData.append("\n" + "  }]\n }]");
		}
		postData.append("\n" + "}");
		return postData.toString();
	}
}
