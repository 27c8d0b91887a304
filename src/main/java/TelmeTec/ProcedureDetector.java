package TelmeTec;

/** Tells whether a parsed statement calls a procedure of the connection's data source. */
class ProcedureDetector
{
	private ServiceConnection metadata;

	public ProcedureDetector(ServiceConnection metadata)
	{
		this.metadata = metadata;
	}

	public boolean isProcedureCall(GraphQuery query)
	{
		return metadata != null && query.getCall() != null;
	}
}
