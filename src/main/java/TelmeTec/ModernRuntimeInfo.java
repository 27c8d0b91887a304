package TelmeTec;

/**
 * EventDispatcher for JDK level 4 and later.
 */
public class ModernRuntimeInfo implements EventDispatcher
{
}
