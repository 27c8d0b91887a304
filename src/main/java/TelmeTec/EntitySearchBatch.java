/*
 * Runs an entity search or create operation. execute configures the connector, then runQuery
 * either fills one request or, when the query has a source query, sends the source rows as one
 * multipart batch of POSTs. The batch path reads the rows through the connection helper and posts
 * the batch through the shared properties object. It then stores one row per response record in
 * the LastResultInfo table and finally calls clearTable with the source query text.
 */
package TelmeTec;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;

public class EntitySearchBatch
  extends ODataPayloadBuilder implements ConnectorProvider
{
  /**
   * Column definitions handed to populateRequest on the single-request path.
   */
  Hashtable<String, ColumnDescriptor> columnDefs
    = new Hashtable<String, ColumnDescriptor>();

  /**
   *  The object type being queried.
   */

  protected String objectType = "";

  /**
   *  The entity being created.
   */

  protected String entityName = "";

  /**
   *  Entry point for the execute method.
   */

  @Override
  public void execute (ConnectorContext svcInfo)
    throws ServiceException
  {
    configure (svcInfo);
    runQuery (svcInfo);
  }

  /*
   *  Without a source query a single request is populated,
   *  otherwise the source rows are posted as one batch.
   */

  public void runQuery (ConnectorContext svcInfo)
    throws ServiceException
  {
    // The context's "query" entry must be a SqlText. A missing source, or a source without a
    // query, selects the single-request path.
    SqlText query = (SqlText) svcInfo.get ("query");

    if (query.getSource() == null
      || query.getSource().getQuery() == null)
    {
      populateRequest
        (svcInfo, columnDefs,
         new SearchRequest(), entityName,
         objectType, "");
    }
    else
    {
      // Query-based input.  Post the source rows as a batch.
      runBatchQuery (svcInfo);
    }
  }

  private void runBatchQuery (ConnectorContext svcInfo)
    throws ServiceException
  {
    SqlText query = (SqlText) svcInfo.get ("query");

    // Create the batch body.

    String processRef = UUID.randomUUID().toString();
    StringBuilder batchBody = new StringBuilder();
    // Each call draws a fresh random UUID for the batch boundary and another for the changeset
    // boundary, so no two calls share boundaries.
    batchBody.append ("--batch_" + processRef + "\r\n");

    // Create the changeset.

    String changesetRef = UUID.randomUUID().toString();
    batchBody.append ("Content-Type: multipart/mixed; boundary=changeset_"
      + changesetRef + "\r\n\r\n");

    // Setup a TableInfo reference for the table we requested
    // entity information for.  This will give us the href of
    // the entity set where updates should be applied.

    TableInfo tiDest = findTable (svcInfo, query.getTable().getName());
    String querySQL = query.getSource().getQuery().getStatement().getText();
    String postSQL = tiDest.getName();
    String entitySetHref = tiDest.getProperty ("TableHref");
    String referenceHref = entitySetHref.substring
      (entitySetHref.indexOf ("://") + 3);
    if (referenceHref.indexOf ("/") > -1)
      referenceHref = referenceHref.substring (0,
        referenceHref.indexOf ("/"));
    double version = getNumericVersion();
    String format = getFormat();

    // Get information on entity properties.

    Hashtable cInfo = new Hashtable();
    Hashtable pInfo = new Hashtable();
    EntityMeta hInfo = new EntityMeta();

    // Fills cInfo, pInfo and hInfo for the destination table; pInfo later also defines the result
    // columns.
    loadColumnInfo
      (postSQL, svcInfo, cInfo, pInfo, hInfo);

    // Retrieve the entities to create in this batch.

    AuthContext [] aRecs = null;

    ConnectionHelper conn = connection.getHelper();

    try
    {
      // An empty source query gives no rows, so the batch carries an empty changeset.
      aRecs = StringUtil.isEmpty (querySQL) ? null :
        conn.readTable (querySQL);
    }
    catch (Exception e)
    {
      throw new ServiceRuntimeException (CodecException.messageOf (e));
    }

    // Append the changeset update items.

    if (aRecs != null && aRecs.length > 0)
    {
      // Column names are taken from the first row and used for every row.
      String [] cols = aRecs [0].getColumnNames();

      for (int i = 0; i < aRecs.length; i++)
      {
        batchBody.append ("--changeset_" + changesetRef + "\r\n");
        batchBody.append ("Content-Type: application/http\r\n" +
          "Content-Transfer-Encoding: binary\r\n\r\n");
        // Each row becomes one POST to the entity set with a 1-based Content-ID, so the third row
        // gets Content-ID: 3.
        batchBody.append ("POST " + entitySetHref + "/ HTTP/1.1\r\n"
          + "Host: " + referenceHref + "\r\n"
          + "Accept-Encoding: gzip, deflate\r\n"
          + "Content-Type: " + format + "\r\n"
          + "Content-ID: " + (i + 1) + "\r\n");

        // The accept header follows the payload format: the Atom/XML list for application/atom+xml
        // and JSON for any other format. The blank line ends the part's headers.
        if (format.equals ("application/atom+xml"))
          batchBody.append ("accept: application/atom+xml,application/atomsvc+xml,application/xml\r\n\r\n");
        else batchBody.append ("accept: application/json\r\n\r\n");

        String data = buildEntry (aRecs [i], format, version, hInfo,
          cInfo, pInfo, cols, "");

        // Prepend the xml declaration for xml payloads.

        if (!StringUtil.isEmpty (data)
          && format.contains ("xml"))
        {
          data = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n" +
            data;
        }

        batchBody.append (data + "\r\n\r\n");
      }
    }

    // The closing delimiters end the changeset and then the batch; they are written even when
    // there are no rows.
    batchBody.append ("--changeset_" + changesetRef + "--\r\n\r\n");
    batchBody.append ("--batch_" + processRef + "--\r\n");

    // Post the batch request to o365.

    properties.setValue ("batchid", processRef);
    properties.setValue ("postdata", batchBody.toString());
    properties.setValue ("continueonerror",
      connection.getProperty ("ContinueOnError"));
    addVersionProperty (properties);

    AuthContext [] recs = svcInfo.send (
      new BatchRequest(), properties);

    // Build the result columns.

    Object row = null;
    Object colNames = null;
    ColumnInfo [] cInfoArray = null;
    String [] recordMap;

    // With useIdUrl, only an Id column read from entry:id is produced. Otherwise there is one
    // VARCHAR(255) column per pInfo entry, named by the entry's value and read from
    // properties:<key>. cInfoArray and recordMap are filled at the same index, so they stay paired
    // whatever order the Hashtable enumerates in.
    if (useIdUrl)
    {
      cInfoArray = new ColumnInfo [1];
      recordMap = new String [1];
      cInfoArray [0] = new ColumnInfo ("Id", java.sql.Types.VARCHAR, 2000);
      recordMap [0] = "entry:id";
    }
    else
    {
      cInfoArray = new ColumnInfo [pInfo.size()];
      recordMap = new String [pInfo.size()];
      Enumeration e = pInfo.keys();

      int recordCount = 0;
      while (e.hasMoreElements())
      {
        String propertyName = (String) e.nextElement();

        recordMap [recordCount] = "properties:" + propertyName;

        cInfoArray [recordCount++] = new ColumnInfo
          ((String) pInfo.get (propertyName),
           java.sql.Types.VARCHAR, 255);
      }
    }

    try
    {
      // Save batch results and rebind columns.

      conn.clearTable ("LastResultInfo");
      conn.defineColumns (cInfoArray);
    }
    catch (Exception e)
    {
      throw new ServiceException
        ("", CodecException.messageOf (e));
    }

    // There is one output row per response record. Success is True only when error_message is
    // empty, and each mapped value is copied under its column name.
    for (int i = 0; i < recs.length; i++)
    {
      AuthContext currRec = recs [i];

      AuthContext out = svcInfo.createProperties();
      String error = currRec.getValue ("error_message");
      out.setValue ("ErrorMessage", error);
      out.setValue ("Success", StringUtil.isEmpty (error) ? "True" : "False");

      for (int j = 0; j < recordMap.length; j++)
      {
        if (!StringUtil.isEmpty
          (recordMap [j]))
        {
          out.setValue (cInfoArray [j].getName(),
            currRec.getValue (recordMap [j]));
        }
      }

      try
      {
        conn.insertRow ("LastResultInfo", out);
      }
      catch (Exception e)
      {
        throw new ServiceException
          ("", CodecException.messageOf (e));
      }
    }

    try
    {
      // Runs only after every result row has been inserted; clearTable is given the source query
      // text.
      conn.clearTable (querySQL);
    }
    catch (Exception e)
    {
      throw new ServiceException
        ("", CodecException.messageOf (e));
    }
  }

  /*
   *  Fetch and return the connector's description.
   */

  @Override
  public String getDescription()
  {
    // Returns a fixed descriptor block listing one wildcard input plus the id and wildcard
    // outputs.
    StringBuffer response = new StringBuffer();

    response.append
      ("<rsb:info                     desc='Searches for an entity in QuickBooks given an object type and entity name.'>");
    response.append
      ("<input name='*'               desc='Inputs may vary for various operations.' />");
    response.append
      ("<output name='id'             desc='Id of the returned entity.' />");
    response.append
      ("<output name='*'              desc='Entities may be returned with many values.' />");

    response.append
      ("</rsb:info>");

    return response.toString();
  }
}
