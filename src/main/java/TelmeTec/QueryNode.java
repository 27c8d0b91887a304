package TelmeTec;

/** A node of a parsed statement tree. */
public interface QueryNode
{
}
