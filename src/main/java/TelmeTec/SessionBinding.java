package TelmeTec;

/** The TDS session a ParameterBatchFactory batch is made for. */
class SessionBinding
{
	final TdsSession session;

	public SessionBinding(TdsSession session)
	{
		this.session = session;
	}
}
