/*
 * A DigestBase set up for the SHA1 algorithm, with an optional seed.
 */
package TelmeTec;

public class Sha1Digest extends DigestBase {
    public Sha1Digest() throws CryptoException {
        this(null);
    }

    public Sha1Digest(byte[] seed) throws CryptoException {
        super("SHA1", seed);
    }
}
