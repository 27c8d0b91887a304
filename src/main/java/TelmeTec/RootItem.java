package TelmeTec;

/** The top of a WHERE / HAVING / ON condition tree. */
public interface RootItem
{
}
