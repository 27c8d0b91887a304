/*
 * Connector action that asks a JSON service to move one message and feeds the reply to a JSON
 * connector. sendMoveRequest reads url, accesstoken, DestinationId and MessageId from the context
 * inputs and sends them as a bearer-authorized JSON request. The response text then goes to a new
 * JsonConnector with this object as its handler. finish marks the context complete.
 */
package TelmeTec;

import java.util.ArrayList;

public class MoveMessageAction implements ConnectorAction, ConnectorTask, ConnectorProvider
{
	private JsonConnector jsonConnector;

	@Override
	public void sendMoveRequest(ConnectorContext context) throws ConnectorException
	{
		String context_url_string = context.getInput("url");
		String context_accesstoken_string = context.getInput("accesstoken");
		String context_destinationid_string = context.getInput("DestinationId");
		String context_messageid_string = context.getInput("MessageId");
		HttpRequest request = new HttpRequest( context.getSettings() );
		String requestbody = "{" + "\"DestinationId\":\"" + context_destinationid_string + "\"" + "}";
		request.setContentType( "application/json" );
		request.setAuthorization( "Bearer " + context_accesstoken_string );
		request.setAccept( "application/json" );
		request.setBody( requestbody );
		// The path is appended directly, so url should end with '/'; with MessageId 42 the result
		// ends in me/messages/42/move.
		request.setUrl( context_url_string + "me/messages/" + context_messageid_string + "/move" );
		String jsonRequest = request.send();
		String jsonPath = "/json/";
		// Each call creates a new JsonConnector and stores it in the field, and the handler
		// callbacks on this class do nothing.
		jsonConnector = new JsonConnector( context ) ;
		jsonConnector.setHandler( this );
		jsonConnector.process( jsonRequest, jsonPath );
	}

	@Override
	public void finish( ConnectorContext context ) throws ConnectorException
	{
		context.complete();
	}

	@Override
	public String getName()
	{
		return null;
	}

	@Override
	public void handleMessage( AuthContext message ) throws ConnectorException
	{
	}

	@Override
	public void handleMessages( ArrayList<AuthContext> messages ) throws ConnectorException
	{
	}

}
