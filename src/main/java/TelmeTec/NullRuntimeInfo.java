package TelmeTec;

/**
 * EventDispatcher for JDK level 1: events are not dispatched through AWT.
 */
public class NullRuntimeInfo implements EventDispatcher
{
}
