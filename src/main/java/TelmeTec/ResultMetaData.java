package TelmeTec;

/** The description of the result a ResultFactory makes. */
public interface ResultMetaData
{
}
