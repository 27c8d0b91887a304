package TelmeTec;

/**
 * The empty base of a component (AbstractBase); no caller gives it members.
 */
public abstract class BaseComponent {
}
