package TelmeTec;

/** A FROM-clause node as a statement visitor sees it. */
public interface SourceNode
{
}
