package TelmeTec;

/**
 * Sends the $batch in "postdata" (boundary "batch_" + "batchid"); one row per part.
 */
public class BatchResult extends ServiceOperation {
	public void execute(ConnectorContext ctx) throws ODataException {
		open(ctx).batch();
	}
}
