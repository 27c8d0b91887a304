package TelmeTec;

/** A node of a planner column tree (a column, a condition or an ordering). */
public interface Node extends NodeVisitor
{
}
