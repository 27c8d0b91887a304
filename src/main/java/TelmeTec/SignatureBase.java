package TelmeTec;

/**
 * Base type of the signature implementations handed out by the signature factories.
 */
public abstract class SignatureBase
{
}
