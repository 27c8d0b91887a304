package TelmeTec;

/**
 * EventDispatcher for JDK levels 2 and 3.
 */
public class LegacyRuntimeInfo implements EventDispatcher
{
}
