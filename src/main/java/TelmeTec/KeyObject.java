package TelmeTec;

/**
 * An RSA key as the RSA engine takes and exports it.
 */
public class KeyObject extends RsaKey
{
}
