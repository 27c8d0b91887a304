/*
 * Deletes OData entities, either one by key or many at once in a single $batch request. execute
 * runs configure, takes the resulting properties as the shared input map, then calls
 * deleteEntities. When the query has no subquery, one request is sent for a single key predicate
 * and the context is committed. Otherwise every row read from the subquery's table becomes a
 * DELETE part in one multipart changeset. The per-row outcomes are stored in LastResultInfo,
 * paired with the row identifiers by position, and the subquery's table is then cleared.
 */
package TelmeTec;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

public class ODataBatchDelete extends ODataPayloadBuilder implements ConnectorProvider
{

	protected String entityId = "";
	/**
	 * Assigned in execute from the properties that configure fills; deleteEntities adds request
	 * keys to it, so execute must run first.
	 */
	protected ConnectionProperties input = null;

	@Override
	public void execute(ConnectorContext ctx) throws ODataException
	{
		configure(ctx);
		input = properties;
		deleteEntities(ctx);
	}

	
	public void deleteEntities(ConnectorContext ctx) throws ODataException
	{
		GraphQuery q = (GraphQuery) ctx.getObject("query");
		TableInfo t = findTable(ctx, q.getTable().getName());
		// Without a subquery there is no set of rows to batch, so a single delete is sent for the
		// key predicate built from the input values.
		if (q.getCriteria() == null || q.getCriteria().getSubquery() == null)
		{
			String thisEntityId = buildKeyPredicate(null, t, getNumericVersion(),false, input, "");
			// A non-empty entityId overrides the computed predicate in the request, while the "id"
			// result below still reports the computed one.
			input.put("id", (StringUtil.isEmpty(entityId) ? thisEntityId : entityId));
			addVersionProperty(input);
			addFormatProperty(input);
			ctx.send(new ResultSink(), input);
			ctx.setResult("id", thisEntityId);
			ctx.commit();
			return;		
		}
		// one multipart $batch request with a DELETE per row of the subquery
		String batchId = UUID.randomUUID().toString();
		StringBuilder s = new StringBuilder();
		s.append("--batch_" + batchId + "\r\n");
		String changesetId = UUID.randomUUID().toString();
		// All DELETE parts share one changeset, whose boundary is declared here and repeated
		// before each part.
		s.append("Content-Type: multipart/mixed; boundary=changeset_" + changesetId + "\r\n\r\n");
		String entityName = t.getName();
		String tableHref = t.getAttribute("TableHref");
		String parentQueryTable = q.getCriteria().getSubquery().getTable().getAlias();
		String hostInfo = tableHref.substring(tableHref.indexOf("://") + 3);
		if (hostInfo.indexOf("/") > -1)
			hostInfo = hostInfo.substring(0, hostInfo.indexOf("/"));
		Hashtable alldata = new Hashtable();
		Hashtable pk = new Hashtable();
		ColumnDescriptor c[] = listColumns(ctx, entityName);
		String namespace = c[0].getProperty("other:schemanamespace");
		String entityTypeName = c[0].getProperty("other:entityname");
		double odataVersion = getNumericVersion();
		odataVersion = StringUtil.toDouble(c[0].getProperty("other:detected_odata_version"), 4.0);
		for (int i = 0; i < c.length; i++)
		{
			PropertyValue ce = new PropertyValue();
			ce.name = c[i].getName();
			ce.columnName = c[i].getProperty("other:internalcolumnname");
			if (StringUtil.isEmpty(ce.columnName))
				ce.columnName = ce.name;
			// Columns whose internal name starts with "CData." take no part in key building or
			// result columns.
			if (ce.columnName.startsWith("CData."))
				continue;
			ce.columnType = c[i].getDataType();
			ce.dataType = c[i].getProperty("other:internaldatatype");
			ce.schemaNamespace = c[i].getProperty("other:schemanamespace");
			ce.isKey = c[i].isKey();
			if (ce.isKey)
				pk.put(ce.columnName, ce.name);
			alldata.put(ce.name.toLowerCase(), ce);
		}

		ConnectionHelper helper = connection.getHelper();
		AuthContext[] parentResult = null;
		try
		{
			if (!StringUtil.isEmpty(parentQueryTable))			
				parentResult = helper.readTable(parentQueryTable);
		}
		catch (Exception ex)
		{
			throw new ServiceRuntimeException(CodecException.describe(ex));
		}
		Vector allids = new Vector();
		if (parentResult.length > 0) {
			parentResult[0].setSelector("*");
			for (int i = 0; i < parentResult.length; i++)
			{
				AuthContext parentRow = parentResult[i];
				// Each row's own values supply the key predicate that becomes the DELETE target.
				String thisEntityId = buildKeyPredicate(alldata, t, getNumericVersion(), false, parentRow, "");
				String etag = parentRow.get("etag");
				s.append("--changeset_" + changesetId + "\r\n");
				s.append("Content-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n");
				s.append("DELETE " + thisEntityId + " HTTP/1.1\r\n");
				s.append("Host: " + hostInfo + "\r\n");
				s.append("Accept-Encoding: gzip, deflate\r\n");
				s.append("Content-Type: application/http\r\n");
				// Content-ID numbers the parts 1, 2, 3 in row order.
				s.append("Content-ID: " + (i + 1) + "\r\n");
				if (useEtags)
					s.append((!StringUtil.isEmpty(etag) ? "If-Match: " + etag + "\r\n" : "If-Match: *\r\n"));
				// allids receives exactly one entry per row, in part order, so that the i-th batch
				// result can later be paired with allids entry i.
				if (useIdUrl)
				{
					Hashtable idEntry = new Hashtable();
					idEntry.put("Id", thisEntityId);
					allids.add(idEntry);
				}
				else
				{
					Hashtable pkEntry = new Hashtable();

					for (Enumeration en = pk.keys(); en.hasMoreElements();)
					{
						String columnName = (String) pk.get((String) en.nextElement());
						// pkEntry is keyed by display name, matching the keys array built below.
						pkEntry.put(columnName, parentRow.get(columnName));
					}
					allids.add(pkEntry);
				}
				s.append("\r\n\r\n");
			}
		}
		// The trailing "--" closes the changeset and then the batch.
		s.append("--changeset_" + changesetId + "--\r\n\r\n");
		s.append("--batch_" + batchId + "--\r\n");
		input.put("batchid", batchId);
		input.put("postdata", s.toString());
		input.put("continueonerror", connection.getProperty("ContinueOnError"));
		addVersionProperty(input);
		AuthContext r[] = ctx.sendBatch(new BatchResult(), input);
		ColumnInfo idCols[] = null;
		String keys[] = null;
		// The result table has either one Id column or one column per key, named by display name.
		if (useIdUrl)
		{
			idCols = new ColumnInfo[1];
			keys = new String[1];
			idCols[0] = new ColumnInfo("Id", 12, 2000);
			keys[0] = "Id";
		}
		else
		{
			idCols = new ColumnInfo[pk.size()];
			keys = new String[pk.size()];
			int k = 0;
			for (Enumeration en = pk.keys(); en.hasMoreElements(); k++)
			{
				String key = (String) en.nextElement();
				keys[k] = (String) pk.get(key);
				idCols[k] = new ColumnInfo((String) pk.get(key), 12, 255);
			}

		}
		
		try
		{
			// LastResultInfo is emptied and given its columns before any result row is inserted.
			helper.clearTable("LastResultInfo");
			helper.defineColumns(idCols);
		}
		catch (Exception ex)
		{
			throw new ServiceRuntimeException(CodecException.describe(ex));
		}
		
				
		for (int i = 0; i < r.length; i++)
		{
			Hashtable idRow = (Hashtable) allids.elementAt(i);
			AuthContext row = ctx.createEntry();
			String err = r[i].get("error_message");
			row.put("ErrorMessage", err);
			// A result counts as a success exactly when its error_message is empty.
			row.put("Success", StringUtil.isEmpty(err) ? "True" : "False");
			for (int j = 0; j < keys.length; j++)
			{
				if (StringUtil.isEmpty(keys[j]))
					continue;
				row.put(keys[j], (String) idRow.get(keys[j]));
			}
			try
			{
				helper.insertRow("LastResultInfo", row);
			}
			catch (Exception ex)
			{
				throw new ODataException("", CodecException.describe(ex));
			}			
		}
		try
		{
			// The subquery's rows are discarded once their outcomes are recorded.
			helper.clearTable(parentQueryTable);
		}
		catch (Exception ex)
		{
			throw new ODataException("", CodecException.describe(ex));
		}
	}

	/**
	 * Returns a fixed rsb:info XML block describing the inputs and outputs.
	 */
	@Override
	public String getDescription()
	{
		StringBuffer b = new StringBuffer();
		b.append("<rsb:info                     desc='Searches for an entity given an object type and entity name.'>");
		b.append("<input name='*'               desc='Inputs may vary for various operations.' />");
		b.append("<output name='id'             desc='Id of the returned entity.' />");
		b.append("<output name='*'              desc='Entities may be returned with many values.' />");
		b.append("</rsb:info>");
		return b.toString();		
	}
}
