package TelmeTec;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * An ElGamal key (Bouncy Castle's JCA keys): the public part, and the private part when it is
 * held. OpenPGP uses it to encrypt only, so GpgUtil refuses it for signatures.
 */
public class ElGamalSignature {
	public PublicKey publicKey;
	public PrivateKey privateKey;
}
