/*
 * An MD5 keyed hash. The no-argument form passes a null key, which HmacBase turns into an empty
 * key.
 */
package TelmeTec;

public class Md5Hash
        extends HmacBase {
    public Md5Hash() throws HashException {
        this(null);
    }

    public Md5Hash(byte[] key) throws HashException {
        super("MD5", key);
    }
}
