package TelmeTec;

/** A statement model read as a sequence through a provider rather than as SQL text. */
public interface SequenceModel
{
}
