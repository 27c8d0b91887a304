package TelmeTec;

/**
 * The worker thread a component runs on, when it has one.
 */
public class ThreadHandle
{
}
