package TelmeTec;

/**
 * The way a component hands its events to the application on the detected JDK level.
 */
public interface EventDispatcher
{
}
