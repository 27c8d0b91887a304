package TelmeTec;

/** A planner node with no children of its own: a column of one table. */
public interface LeafNode extends Node
{
}
