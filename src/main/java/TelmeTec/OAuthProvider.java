/*
 * Checks the OAuth settings held in the inherited properties, normalizes some of them and copies
 * caller inputs in. It then runs an access-token operation through the connector context and hands
 * its output to writeResults. run calls configure before authorizeOAuth, so configure always runs
 * before any property is checked.
 */
package TelmeTec;

import java.util.Vector;

public class OAuthProvider extends ODataPayloadBuilder implements ConnectorProvider {

	Vector results = new Vector();
	
	@Override
	public void run(ConnectorContext connectorContext) throws OperationException {
		configure(connectorContext);
		
        authorizeOAuth(connectorContext);
	}

	 public void authorizeOAuth(ConnectorContext connectorContext) throws OperationException
	    {
	        // A missing GrantType becomes "", so the case-insensitive comparisons below never see
	        // null.
	        String grantType = (properties.get("GrantType") == null) ? "" : 
	        				   properties.get("GrantType");

	        // Only version 1.0 requires a request-token URL; other or absent versions skip this
	        // check.
	        if (!StringUtils.isNullOrEmpty(properties.get("version")) && properties.get("version").equals("1.0") &&
	            (StringUtils.isNullOrEmpty(properties.get("OAuthRequestTokenUrl"))))
	        {
	        	throw ConnectionErrors.create("GetOAuthAccessToken", "The OAuthRequestTokenURL must be specified when using OAuth version 1.0.", new Object[0]);
	        }

	        if (StringUtils.isNullOrEmpty(properties.get("OAuthAccessTokenUrl")))
	        {
	        	throw ConnectionErrors.create("GetOAuthAccessToken", "The OAuthAccessTokenURL must be specified.", new Object[0]);
	        }

	        // The swap comes after the access-URL check, so OAuthAccessTokenUrl must be set even
	        // when a refresh URL will replace it.
	        if (grantType.equalsIgnoreCase("REFRESH") && !StringUtils.isNullOrEmpty(connection.get("OAuthRefreshTokenURL")))
	        {
	            // When refreshing, use the separate refresh token URL.
	            properties.set("OAuthAccessTokenUrl", connection.get("OAuthRefreshTokenURL"));
	        }

	        // Only the PASSWORD grant may omit the client id and secret; every other grant,
	        // including an empty one, needs both.
	        if (!grantType.equalsIgnoreCase("PASSWORD") && 
	        		(StringUtils.isNullOrEmpty(properties.get("OAuthClientId")) || 
	        		 StringUtils.isNullOrEmpty(properties.get("OAuthClientSecret"))))
	        {
	        	throw ConnectionErrors.create("GetOAuthAccessToken", "The OAuthClientId and OAuthClientSecret values must be specified.", new Object[0]);
	        }

	        if (!StringUtils.isNullOrEmpty(properties.get("authmode"))) {
		          // Any case of "web" becomes "Web"; any other non-empty value, such as "desktop",
		          // becomes "App". An empty setting is left as is.
		          if (properties.get("authmode").toLowerCase().equals("web"))
		            properties.set("authmode", "Web");
		          else
		            properties.set("authmode", "App");
	        }
	        
	        // Each input is copied only when non-empty, so a blank input leaves any existing
	        // property value in place.
	        if(!StringUtils.isNullOrEmpty(context.getInput("AuthToken")))
	    	{
	    		properties.set("AuthToken", context.getInput("AuthToken"));
	    	}
	        if(!StringUtils.isNullOrEmpty(context.getInput("AuthSecret")))
	    	{
	    		properties.set("AuthSecret", context.getInput("AuthSecret"));
	    	}
	        if(!StringUtils.isNullOrEmpty(context.getInput("CallbackUrl")))
	    	{
	    		properties.set("CallbackUrl", context.getInput("CallbackUrl"));
	    	}

	        results.clear();
	        
	        writeResults(connectorContext.execute(new AccessTokenOperation(), properties));
	    }


	/**
	 * Returns a fixed descriptor of the operation's inputs and outputs.
	 */
	@Override
	public String getInfo()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("<rsb:info                     desc='Searches for an entity in QuickBooks given an object type and entity name.'>");
        sb.append("<input name='*'               desc='Inputs may vary for various operations.' />");
        sb.append("<output name='id'             desc='Id of the returned entity.' />");
        sb.append("<output name='*'              desc='Entities may be returned with many values.' />");
        sb.append("</rsb:info>");

        return sb.toString();
    }

}
