package TelmeTec;

/**
 * A batch whose rows a reply interrupted: the statement, its batch and the rows sent so far.
 * When writeRows later sends the rest, complete ends the result with its DONE.
 */
class ContinuationState
{
	private StatementBase statement;
	private ParameterBatch batch;
	private int rowCount;

	public ContinuationState(StatementBase statement, ParameterBatch batch, int rowCount)
	{
		this.statement = statement;
		this.batch = batch;
		this.rowCount = rowCount;
	}

	public void setRowCount(int rowCount)
	{
		this.rowCount = rowCount;
	}

	public void complete(ProtocolChannel channel) throws ProtocolException
	{
		statement.sendPacket(channel, new PacketBuffer(), (short)193, rowCount);
	}
}
