package TelmeTec;

/** A statement model over metadata, read through a provider rather than as SQL text. */
public interface MetadataModel
{
}
