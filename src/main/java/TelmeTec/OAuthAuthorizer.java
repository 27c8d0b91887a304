/*
 * Performs a connector's authenticate step: it applies the context's settings through configure(),
 * then checks the OAuth properties and starts an authorization flow whose results are written out.
 * Checks run in a fixed order, and the first missing value throws with the operation name
 * GetOAuthAuthorizationURL.
 */
package TelmeTec;

import java.util.Vector;

// Validates the OAuth settings and starts the authorization flow
public class OAuthAuthorizer extends ODataPayloadBuilder implements ConnectorProvider {
  Vector pendingCallbacks = new Vector();

  @Override
  public void authenticate(ConnectorContext context) throws ServiceException {
    configure(context);

    beginOAuthFlow(context);
  }

  public void beginOAuthFlow(ConnectorContext context) throws ServiceException {
    // The request-token URL is required only when version is exactly "1.0"; the access-token URL,
    // client id and client secret are required for every version.
    if (!StringUtil.isEmpty(properties.getProperty("version")) && properties.getProperty("version").equals("1.0")) {
      if (StringUtil.isEmpty(properties.getProperty("OAuthRequestTokenUrl"))) {
        throw ConnectionErrors.createError("GetOAuthAuthorizationURL", "The OAuthRequestTokenURL must be specified when using OAuth version 1.0.");
      }
    }

    if (StringUtil.isEmpty(properties.getProperty("OAuthAccessTokenUrl"))) {
      throw ConnectionErrors.createError("GetOAuthAuthorizationURL", "The OAuthAccessTokenURL must be specified.");
    }

    if (StringUtil.isEmpty(properties.getProperty("OAuthClientID")) || StringUtil.isEmpty(properties.getProperty("OAuthClientSecret"))) {
      throw ConnectionErrors.createError("GetOAuthAuthorizationURL", "The OAuthClientId and OAuthClientSecret values must be specified.");
    }

    // A non-empty CallbackUrl on the connection overrides any value in properties before the flow
    // starts.
    if (!StringUtil.isEmpty(connection.get("CallbackUrl"))) {
      properties.setProperty("CallbackUrl", connection.get("CallbackUrl"));
    }

    pendingCallbacks.clear();

    // The flow receives the current properties, so the checks and the callback copy above must
    // come first.
    writeResults(context.beginFlow(new OAuthFlow(), this.properties));
  }

  @Override
  public String getDescription() {
    StringBuffer buffer = new StringBuffer();

    buffer.append(
        "<rsb:info                     desc='Searches for an entity in QuickBooks given an object type and entity name.'>");
    buffer.append(
        "<input name='*'               desc='Inputs may vary for various operations.' />");
    buffer.append(
        "<output name='id'             desc='Id of the returned entity.' />");
    buffer.append(
        "<output name='*'              desc='Entities may be returned with many values.' />");
    buffer.append(
        "</rsb:info>");
    return buffer.toString();
  }
}
