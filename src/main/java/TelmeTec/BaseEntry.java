/*
 * Empty class that takes all its behavior from LegacyRuntimeInfo as an EventDispatcher.
 */
package TelmeTec;

public class BaseEntry extends LegacyRuntimeInfo implements EventDispatcher
{
}
