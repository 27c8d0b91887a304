package TelmeTec;

/**
 * A seed source that may be handed to a random generator component.
 */
public interface Seed
{
}
