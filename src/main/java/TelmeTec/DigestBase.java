package TelmeTec;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Digest provider. With no key it is the named MessageDigest of the JDK, with a key the HMAC of
 * that digest; RIPEMD160, which the JDK lacks, comes from Bouncy Castle. Subclasses with their
 * own algorithm use the no-argument constructor and override update, finalizeDigest and reset.
 */
public class DigestBase extends Digest {
	protected int hashSize;
	private MessageDigest digest;
	private Mac mac;

	protected DigestBase() {
	}

	public DigestBase(String algorithm, byte[] key) throws ResetException {
		String name = algorithm.startsWith("SHA") && !algorithm.startsWith("SHA-") ? "SHA-" + algorithm.substring(3) : algorithm;
		try {
			if (key == null) {
				try {
					digest = MessageDigest.getInstance(name);
				} catch (NoSuchAlgorithmException e) {
					digest = MessageDigest.getInstance(name, new BouncyCastleProvider());
				}
				hashSize = digest.getDigestLength() * 8;
			} else {
				String macName = "Hmac" + name.replace("-", "");
				try {
					mac = Mac.getInstance(macName);
				} catch (NoSuchAlgorithmException e) {
					mac = Mac.getInstance(macName, new BouncyCastleProvider());
				}
				mac.init(new SecretKeySpec(key, macName));
				hashSize = mac.getMacLength() * 8;
			}
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new ResetException("Digest algorithm " + algorithm + " is not supported: " + e.getMessage());
		}
	}

	/** An independent copy holding the same hash state. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		DigestBase copy = (DigestBase) super.clone();
		if (digest != null) {
			copy.digest = (MessageDigest) digest.clone();
		}
		if (mac != null) {
			copy.mac = (Mac) mac.clone();
		}
		return copy;
	}

	@Override
	public int getHashSizeBits() {
		return hashSize;
	}

	@Override
	protected void update(byte[] data, int offset, int length) {
		if (mac != null) {
			mac.update(data, offset, length);
		} else {
			digest.update(data, offset, length);
		}
	}

	@Override
	protected byte[] doFinal() {
		return finalizeDigest();
	}

	protected byte[] finalizeDigest() {
		hashValue = mac != null ? mac.doFinal() : digest.digest();
		return hashValue;
	}

	@Override
	public void reset() throws ResetException {
		if (mac != null) {
			mac.reset();
		} else if (digest != null) {
			digest.reset();
		}
	}
}
