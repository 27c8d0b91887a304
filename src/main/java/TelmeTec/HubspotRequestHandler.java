/*
 * Runs one HTTP request described by the context inputs and passes the JSON reply through a
 * ResponseParser, which reports rows back to onRow. execute builds the request with a bearer token
 * from the _connection connection, picks the verb from requesttype, and then either parses the
 * reply or gives the parser the error text. onRow applies the row limit across pages and stores a
 * next link on the last row. The failed flag set in execute carries a request failure into onRow.
 */
package TelmeTec;

import java.util.ArrayList;
import java.util.Hashtable;

public class HubspotRequestHandler implements ScriptOperation, RowListener, ConnectorProvider
{
  /**
   * A limit of -1 means no limit. rowCount and resultsSoFar together count rows against it.
   */
  private int limit = -1;
  private int rowCount = 0;
  private int resultsSoFar = 0;
  private HttpRequest request;
  private ResponseParser output;

  public static final String JSON_CONTENT_TYPE = "application/json";

  private boolean failed = false;

  @Override
  public void onRow(ConnectorContext context) throws ScriptException
  {
    // When execute recorded a failure, any reported row becomes a ScriptException with code 400
    // and the row's error_message.
    if (failed)
    {
      ResultsRow row = context.currentRow();

      throw new ScriptException("400", row.getValue("error_message"));
    }

    rowCount++;

    // Rows are counted across pages. With limit 100 and resultsSoFar 90, rows 1 to 10 of this page
    // are pushed and later rows are dropped.
    if (rowCount + resultsSoFar <= limit || limit == -1)
    {
      // A continuation is stored only on the last row of the page and only while the limit is
      // still unmet. With limit 100, resultsSoFar 90 and 10 rows, 100 is not below 100, so no link
      // is stored.
      if (output.getRows().size() == rowCount &&
        ((limit > 0 && rowCount + resultsSoFar < limit) || limit == -1))
      {
        ResultsRow row = context.currentRow();

        String next = row.getValue("__next__#" + rowCount);

        // The stored value is the link, a pipe, and the running row total, for example link|100.
        if (!StringUtils.isNullOrEmpty(next))
          context.setAttribute("rows@next", next + "|" + (rowCount + resultsSoFar));
      }

      context.push();
    }
  }

  @Override
  public void execute(ConnectorContext context) throws ScriptException
  {
    LanguageService lgs = (LanguageService)context.getService("language.service");

    AuthContext ac = lgs.getConnection("_connection");

    request = new HttpRequest(context.getSettings());

    request.setAccept(JSON_CONTENT_TYPE);

    request.setAuthorization("Bearer " + ac.getProperty("oauthaccesstoken"));

    String url = context.getInput("url");
    String type = context.getInput("requesttype");
    String data = "";

    Hashtable delimiterOverrides = new Hashtable();

    String rowPrefix = "/json/";

    output = new ResponseParser(context);

    // Only GET reads limit and resultsSoFar and registers this object as row handler before the
    // request. POST and DELETE register it only when the request fails.
    if (type.equals("GET"))
    {
      if (!StringUtils.isNullOrEmpty(context.getInput("limit")))
        limit = Integer.parseInt(context.getInput("limit"));

      if (!StringUtils.isNullOrEmpty(context.getInput("resultsSoFar")))
      {
        resultsSoFar = Integer.parseInt(context.getInput("resultsSoFar"));
      }

      output.setHandler(this);

      try
      {
        data = request.get(url);
      }
      catch (ScriptException ex)
      {
        failed = true;
      }

      if (!failed)
      {
        // Wrap a response that does not come as a list
        if (data.trim().charAt(0) == '{')
          data = "[" + data + "]";

        output.setFlatten(false);

        output.pushAll = true;

        output.setFormat("json");

        Hashtable aggregations = new Hashtable();

        // aggregatexpaths and aggregatenames are paired by index: the i-th path maps to the i-th
        // name.
        for (int i = 0; i < context.getInputCount("aggregatexpaths"); i++)
          aggregations.put(context.getInputAt("aggregatexpaths", i), context.getInputAt("aggregatenames", i));

        output.setAggregates(aggregations);

        // Without queryById, rows are read from under /json/value/ and the odata.nextLink member
        // is mapped to __next__. With it, rows come from /json/.
        if (StringUtils.isNullOrEmpty(context.getInput("queryById")))
        {
          delimiterOverrides.put("/json/[@odata.nextLink]", "__next__");
          rowPrefix = "/json/value/";
        }
      }
    }
    else if (type.equals("POST"))
    {
      data = "";

      request.setContentType(JSON_CONTENT_TYPE);

      request.setPostData(context.getInput("postdata"));

      try
      {
        data = request.post(url);
      }
      catch (ScriptException ex)
      {
        failed = true;
      }
    }
    else if (type.equals("PUT") ||
      type.equals("PATCH"))
    {
      data = "";

      request.setContentType(JSON_CONTENT_TYPE);

      request.setPostData(context.getInput("postdata"));

      request.setUrl(url);

      try
      {
        // PUT and PATCH take the URL through setUrl, and their replies are wrapped in brackets so
        // the parser sees a one-element list.
        if (type.equals("PUT"))
          data = "[" + request.put() + "]";
        else
          data = "[" + request.patch() + "]";

        output.setHandler(this);
      }
      catch (ScriptException ex)
      {
        failed = true;
      }
    }
    else if (type.equals("DELETE"))
    {
      data = "";

      try
      {
        data = request.delete(url);
      }
      catch (ScriptException ex)
      {
        failed = true;
      }
    }

    // On failure, the parser gets the request's error message instead of a body, with this object
    // as handler so onRow can raise it.
    if (failed)
    {
      output.setHandler(this);

      output.setError(request.getErrorMessage());
    }
    else
    {
      output.parse(data, delimiterOverrides, rowPrefix, true);
    }
  }

  @Override
  public String getInfo()
  {
    StringBuffer sb = new StringBuffer();

    sb.append("<rsb:info                     desc='Executes a request against Hubspot.'>");
    sb.append("<input name='*'               desc='Inputs may vary depending on the request being executed.' />");
    sb.append("<output name='*'              desc='Outputs may vary depending on the request being executed.' />");
    sb.append("</rsb:info>");

    return sb.toString();
  }

  @Override
  public void setConnections(ArrayList<AuthContext> arrayList) {

  }

  @Override
  public void setConnection(AuthContext authContext) {

  }
}
