package TelmeTec;

/**
 * Error that carries the response to send to the client.
 */
public class ResponseException extends Exception
{
	private static final long serialVersionUID = 1L;

	private ResponseInfo response;

	public ResponseException(ResponseInfo response)
	{
		super(response.getMessage());
		this.response = response;
	}

	public ResponseInfo getResponse()
	{
		return response;
	}
}
