package TelmeTec;

/** Receiver of the output of a stream decryptor. */
public interface StreamHandler
{
}
