/*
 * Builds a request URL from the query's table name and the GroupId, UserId, ParentFolderId and Id
 * token values. It stores the URL in queryUrl and queryHref and sets the query type and identity
 * columns, then calls the base class to build the request. Configuring and attaching the token
 * handler come first, so the token values and url are ready before they are read.
 */
package TelmeTec;

public class GraphDataSource
	extends EntitySearchHandler
	implements ConnectorProvider
{
	protected SqlText query = null;

	@Override
	public void execute(MetadataWriter context)
		throws ConnectorException
	{
		super.configure(context);
		ConnectorUtil.attach(context, tokenHandler, this);
		query = (SqlText)context.getParameter("query");
		queryBuilder = new ColumnList();

		String[] identity = new String[] { "GroupId", "UserId", "ParentFolderId", "Id" };
		useSelectFilter = false;
		useFilter = false;
		String baseUrl = url;
		String table = query.getTable().getName();
		if (StringUtils.contains(table, "messages") || StringUtils.contains(table, "events") || StringUtils.contains(table, "conversations") || StringUtils.contains(table, "files") || StringUtils.contains(table, "contacts"))
		{
			String parentId = tokenHandler.getValue("ParentFolderId");
			String groupId = tokenHandler.getValue("GroupId");
			String userId = tokenHandler.getValue("UserId");
			String userPath = "";
			if ((!StringUtils.isBlank(userId)) || (!StringUtils.isBlank(parentId)) || (!StringUtils.isBlank(groupId)))
			{
				// A group wins over a user, and with only a folder the path falls back to
				// users/me. For example, table messages with UserId u1 and ParentFolderId f2 gives
				// baseUrl + users/u1/mailfolders/f2/messages.
				queryType = "entityhref";
				if (!StringUtils.isBlank(groupId))
					userPath = userPath + "groups/" + groupId;
				else if (!StringUtils.isBlank(userId))
					userPath = userPath + "users/" + userId;
				else
					userPath = userPath + "users/me";
				if (!StringUtils.isBlank(parentId))
					userPath = userPath + "/mailfolders/" + parentId;
				if (StringUtils.contains(table, "files"))
					table = "drive/root/children";
				queryUrl = baseUrl + userPath + "/" + table.toLowerCase();
				queryHref = queryUrl;
			}
			else if (StringUtils.contains(table, "conversations"))
				throw ExceptionFactory.create("500", "Column {0} is required", new Object[]
						{ "GroupId" });
		}
		String id = tokenHandler.getValue("Id");
		if (!StringUtils.isBlank(id))
		{
			queryType = "id";
			// With no owner path, tables other than users and groups are read under me/.
			if (StringUtils.isBlank(queryUrl))
			{
				queryUrl = baseUrl + (!StringUtils.contains(table, "users") && !StringUtils.contains(table, "groups") ? "me/" : "") + table.toLowerCase();
			}
			queryUrl = queryUrl + '/' + id;
			// This checks the query's own table name, because table may already have been replaced
			// by drive/root/children.
			if (StringUtils.contains(query.getTable().getName(), "files"))
				queryUrl = baseUrl + "me/drive/items/" + id;
			queryHref = queryUrl;
		}
		queryBuilder.setColumns(identity);
		super.buildRequest(context);
	}
}
