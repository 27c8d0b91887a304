package TelmeTec;

/** Marks the * of a select list. */
public interface WildcardItem
{
}
