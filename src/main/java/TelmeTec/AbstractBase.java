package TelmeTec;

/**
 * A named base class with no members of its own.
 */
public abstract class AbstractBase extends BaseComponent
	{
	/* intentionally empty */
	}
