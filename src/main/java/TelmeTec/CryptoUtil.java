/*
 * Static helpers that route cryptographic work through CryptoProvider.getDefaultProvider(). They
 * cover thin accessors on ciphers, MACs, digests and ElGamal engines, and factories that look
 * algorithms up by name. They also fill buffers with random bytes, sign and verify with RSA or DSA
 * chosen by the key's class, and check key sizes against allowed ranges. randomInRange looks for a
 * probable prime in a range that meets a congruence: it picks random windows and passes each to
 * findCandidate, which turns an odd divisor into an even one and then walks a PrimeSearch.
 */
package TelmeTec;

import java.math.BigInteger;
import java.util.Random;

public class CryptoUtil {
	/**
	 * Group 1 captures the base algorithm name; an optional key size and a -cbc or -ecb suffix may
	 * follow, so "aes256-cbc" gives group 1 "aes".
	 */
	private static PatternMatcher cipherPattern = new PatternMatcher(
			"((?:3|triple)?des|aes|rc2|cast5|cast128|(?:blow|two)fish|rc4|idea|arcfour|(?:xx|x)?tea)((?<=aes)128|192|256)?((?<=arcfour)(?:128|256))?(?:(?<=(?:3|triple)des)-ede)?(?:-(cbc|ecb))?",
			4);

	public static void setKeyBits(SymmetricCipher cipher, int keyBits) {
		cipher.setKeyBits(keyBits);
	}

	public static void setBlockBits(SymmetricCipher cipher, int blockBits) {
		cipher.setBlockBits(blockBits);
	}

	public static void setKey(SymmetricCipher cipher, byte[] key) throws CipherException {
		cipher.setKey(key);
	}

	public static void setIv(SymmetricCipher cipher, byte[] iv) throws CipherException {
		cipher.setIv(iv);
	}

	public static void setMode(SymmetricCipher cipher, int mode) throws CipherException {
		cipher.setMode(mode);
	}

	public static int getKeyBits(SymmetricCipher cipher) throws CipherException{
		return cipher.getKeyBits();
	}	

	public static int getBlockBits(SymmetricCipher cipher) {
		return cipher.getBlockBits();
	}

	public static int getKeySize(ElGamalEngine engine) throws EngineException {
		return engine.getKeySize();
	}

	public static void setKeySize(ElGamalEngine engine, int keySize) throws EngineException {
		engine.setKeySize(keySize);
	}

	public static void setLength(Mac mac, int macLength) throws CipherException {
		mac.setLength(macLength);
	}

	public static int getLength(Mac mac) throws CipherException{
		return mac.getLength();
	}

	public static int getDigestSize(Digest digest) {
		return digest.getDigestSize();
	}

	public static byte[] digestBytes(Digest digest) {
		return digest.getDigestBytes();
	}

	public static void initKeyedMac(KeyedMac keyedMac, byte[] key) throws CipherException {
		keyedMac.initKey(key);
	}

	public static SymmetricCipher createCipher(String pattern) throws CipherException {
		MatchResult m = cipherPattern.match(pattern);
		if (m.matches()) {
			// Only the base name reaches the provider; the key size and mode parsed from the
			// pattern are not applied here.
			SymmetricCipher cipher = (SymmetricCipher) CryptoProvider.getDefaultProvider().getCipher(m.group(1));
			return cipher;
		} else {
			throw new CipherException("Symmetric algorithm \"" + pattern + "\" is not supported.");
		}
	}

	public static SecureRandomSource createRandom(String providerName) {
		SecureRandomSource result = null;
		try {
			// A CipherException from the provider yields null instead of propagating.
			result = (SecureRandomSource) CryptoProvider.getDefaultProvider().getRandom(providerName);
		} catch (CipherException ex) {
		}
		return result;
	}

	public static Digest createDigest(String providerName) throws CipherException{
		return (Digest) CryptoProvider.getDefaultProvider().getDigest(providerName);
	}

	public static KeyedMac createKeyed(String providerName) throws CipherException{
		return (KeyedMac) CryptoProvider.getDefaultProvider().getMac(providerName);
	}

	public static Mac createMac(String providerName) throws CipherException{
		// Signature engines come from getSignature; sign and verifyPrehashed cast the result to
		// RsaSigner or DsaSigner.
		return (Mac) CryptoProvider.getDefaultProvider().getSignature(providerName);
	}

	public static byte[] randomBytes(int size) {
		byte[] result = new byte[size];
		CryptoUtil.fillRandom(result, 0, size);
		return result;
	}

	public static byte[] randomBytes(SecureRandomSource random, int size) {
		byte[] result = new byte[size];
		CryptoUtil.fillRandom(random, result, 0, size);
		return result;
	}

	public static void fillRandom(byte[] buffer) {
		CryptoUtil.fillRandom(buffer, 0, buffer.length);
	}

	public static void fillRandom(byte[] buffer, int offset, int size) {
		// Each call obtains a new generator named "RNG" from the default provider.
		SecureRandomSource random = createRandom("RNG");
		fillRandom(random, buffer, offset, size);
	}

	public static void fillRandom(SecureRandomSource random, byte[] buffer, int offset, int size) {
		// The count is clamped to the room after offset: a 10-byte buffer with offset 4 and size 8
		// receives 6 bytes.
		size = Math.min(size, buffer.length - offset);
		byte[] temp = new byte[size];
		random.fillBytes(temp);
		System.arraycopy(temp, 0, buffer, offset, size);
	}

	public static byte[] sign(Object key, byte[] data, String algorithm)
	throws CipherException {
		// The key's class picks the engine; a key that is neither RsaKey nor DsaKey is rejected,
		// with its toString in the message.
		if (key instanceof RsaKey) {
			RsaSigner engine = (RsaSigner) createMac("RSA");
			engine.init((RsaKey) key);
			return engine.sign(data, algorithm);
		} else if (key instanceof DsaKey) {
			DsaSigner engine = (DsaSigner) createMac("DSA");
			engine.init((DsaKey) key);
			return engine.sign(data, algorithm);
		} else{
			throw new CipherException("Cannot use \"" + key.toString()
					+ "\" algorithm for data signing.");
		}
	}

	public static boolean verify(Object key, byte[] signature, byte[] data,
			String algorithm) {
		try {
			// One name selects the digest and is also passed on as the signature algorithm; any
			// CipherException, from the lookup or the verification, yields false.
			Digest digest = createDigest(algorithm);
			byte[] hash = digest.digest(data);
			return verifyPrehashed(key, signature, hash, algorithm);
		} catch (CipherException ex) {
			return false;
		}
	}

	public static boolean verifyPrehashed(Object key, byte[] signature,
			byte[] preHash, String algorithm) {
		try {
			if (key instanceof RsaKey) {
				RsaSigner engine = (RsaSigner) createMac("RSA");
				engine.init((RsaKey) key);
				return engine.verify(preHash, algorithm, signature);
			} else {
				DsaSigner engine = (DsaSigner) createMac("DSA");
				engine.init((DsaKey) key);
				return engine.verify(preHash, algorithm, signature);
			}
		} catch (CipherException ex) {
		}
		return false;
	}

	/** Padding 0 (none) only: SymmetricCipher works in place and cannot grow the data. */
	public static void setPadding(SymmetricCipher cipher, int padding) throws CipherException {
		if (padding != 0) {
			throw new CipherException("Padding " + padding + " is not supported.");
		}
	}

	/** A key-pair generator for "RSA", "DSA" or "ElGamal". */
	public static Object createKeyPairGenerator(String algorithm) throws CipherException {
		if (algorithm.equalsIgnoreCase("RSA")) {
			return new RsaKeyPairGenerator();
		} else if (algorithm.equalsIgnoreCase("DSA")) {
			return new DsaKeyPairGenerator();
		} else if (algorithm.equalsIgnoreCase("ElGamal")) {
			return new ElGamalKeyPairGenerator();
		}
		throw new CipherException("Key pair algorithm \"" + algorithm + "\" is not supported.");
	}

	public static byte[] toUnsignedBytes(BigInteger value) {
		// toByteArray is two's complement and prepends a zero byte when the top bit is set; 255
		// gives {0x00, 0xFF}, which becomes {0xFF}, and zero becomes an empty array.
		byte[] tempBytes = value.toByteArray();
		return stripLeadingZero(tempBytes);
	}

	public static byte[] stripLeadingZero(byte[] tempBytes) {
		// Only one leading zero byte is removed.
		if (tempBytes[0] == 0) {
			byte[] temp2 = new byte[tempBytes.length - 1];
			System.arraycopy(tempBytes, 1, temp2, 0, temp2.length);
			tempBytes = temp2;
		}
		return tempBytes;
	}

	public static int minOf(KeySizeSpec range) {
		return range.getMin();
	}

	public static int maxOf(KeySizeSpec range) {
		return range.getMax();
	}

	public static int stepOf(KeySizeSpec range) {
		return range.getStep();
	}

	public static boolean isValidKeySize(KeySizeSpec[] validKeySizes, int keySize) {
		KeySizeSpec range;
		for (int i = 0; i < validKeySizes.length; i++) {
			range = validKeySizes[i];
			// A size fits a range when it lies within min..max and is a whole number of steps
			// above min: for 512..1024 step 64, 576 passes and 600 fails.
			if ((keySize >= minOf(range))
					&& (keySize <= maxOf(range))
					&& (((keySize - minOf(range)) % stepOf(range)) == 0)) {
				return true;
			}
		}
		return false;
	}

	public static void throwInvalidKeySize(KeySizeSpec[] validKeySizes) throws CipherException {
		KeySizeSpec range;
		int min = 0;
		int max = 0;
		int step = 0;
		for (int i = 0; i < validKeySizes.length; i++) {
			range = validKeySizes[i];
			// A zero min or max means none has been seen yet, so the message reports the lowest
			// min, the highest max and the first non-zero step across all ranges.
			if ((min == 0) || (minOf(range) < min)) {
				min = minOf(range);
			}
			if ((max == 0) || (maxOf(range) > max)) {
				max = maxOf(range);
			}
			if (step == 0) {
				step = stepOf(range);
			}
		}
		// Always throws; an empty array gives a message made of zeros.
		throw new CipherException("Invalid key size: must be a multiple of "
				+ step + " bits between " + min + " and " + max + ".");
	}

	private static BigInteger findCandidate(BigInteger lowerBound, BigInteger upperBound, 
			BigInteger modulus, BigInteger divisor) throws CipherException {
		// When modulus and divisor share a factor, the gcd is returned if it lies in range and
		// null otherwise; modulus 6 and divisor 9 give 3.
		BigInteger gcd = modulus.gcd(divisor);
		BigInteger two = BigInteger.valueOf(2);
		if (!gcd.equals(BigInteger.ONE)) {
			if (lowerBound.compareTo(gcd) <= 0 	&& gcd.compareTo(upperBound) <= 0) {
				return gcd;
			} else {
				return null;
			}
		}
		if (!divisor.testBit(0)) {
			// initial is the smallest value at or above lowerBound that is congruent to modulus
			// mod divisor, because BigInteger.mod is never negative: modulus 7, divisor 6 and
			// lowerBound 10 give (7 - 10) mod 6 = 3, so 13.
			BigInteger initial = modulus.subtract(lowerBound).mod(divisor). add(lowerBound);
			if (initial.compareTo(upperBound) == 1) {
				return null;
			}
			// The first value from PrimeSearch that passes isProbablePrime(20) is returned, or
			// null when the search runs out.
			PrimeSearch search = new PrimeSearch(initial, upperBound, divisor);
			for (BigInteger candidate = search.next(); candidate != null; 
					candidate = search.next()) {
				if (candidate.isProbablePrime(20)) {
					return candidate;
				}
			}
			return null;
		} else {
			// An odd divisor is doubled, and an even modulus becomes odd by adding the divisor, so
			// the residue is kept: modulus 4 and divisor 3 become modulus 7 and divisor 6, and 7
			// mod 3 = 4 mod 3 = 1. The new pair stays coprime, so the next call takes the
			// even-divisor branch.
			return findCandidate(lowerBound,  upperBound,
					BigInteger.ONE.subtract(modulus).mod(two).multiply(divisor).add(modulus), 
					divisor.multiply(two));
		}
	}

	public static BigInteger randomInRange(BigInteger lowerBound, BigInteger upperBound,
			BigInteger modulus, BigInteger divisor, Random random) 
	throws CipherException {
		int attempts = 0;
		BigInteger result;
		do {
			// after 16 random tries, search the whole range from the lower bound
			if (++attempts == 2 * 8) {
				BigInteger fallback = findCandidate(lowerBound, upperBound, modulus, divisor);
				// A null from the full-range search means no candidate exists, so the method
				// returns null; otherwise random windows keep being tried.
				if (fallback == null) {
					return null;
				}
				if (findCandidate(fallback, upperBound, modulus, divisor) == null) {
					return fallback;
				}
			}
			BigInteger intervalSize = upperBound.subtract(lowerBound);
			BigInteger candidate;
			do {
				// Draws using intervalSize's bit length are repeated until one is at most
				// intervalSize, which gives a uniform offset in 0..intervalSize.
				candidate = new BigInteger(intervalSize.bitLength(), random);
			} while (candidate.compareTo(intervalSize) > 0);
			BigInteger start = candidate.add(lowerBound);
			// Each try searches a window of divisor times upperBound's bit length above the random
			// start, capped at upperBound: upperBound 1000 (10 bits) and divisor 6 give a window
			// 60 wide.
			BigInteger end = start.add(divisor.multiply(BigInteger.valueOf(upperBound.bitLength())));
			if (end.compareTo(upperBound) > 0) {
				end = upperBound;
			}
			result = findCandidate(start, end, modulus, divisor);
		} while (result == null);
		return result;
	}
}
