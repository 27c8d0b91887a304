package TelmeTec;

/**
 * The scheduled job a connection runs for, if any, with its cancel and stop flags.
 */
class JobContext
{

	public static class Job
	{
		public volatile boolean cancelled = false;
		public volatile boolean stopped = false;
	}

	/** The running or last job (each replication run is one); null before the connection runs one. */
	public Job job = null;

}
