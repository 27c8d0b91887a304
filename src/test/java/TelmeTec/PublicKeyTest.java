package TelmeTec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.jupiter.api.Test;

class PublicKeyTest {
	@Test
	void elGamalEncryptsAndDecrypts() {
		ElGamalProcessor elGamal = new ElGamalProcessor(null, new Object());
		elGamal.getProperty("KeySize=512");
		elGamal.createKey();
		elGamal.setRecipientKey(elGamal.getKey());
		byte[] message = "hello elgamal".getBytes();
		elGamal.setInput(message);
		elGamal.encrypt();
		byte[] cipherText = elGamal.getOutput();
		assertEquals(128, cipherText.length);

		elGamal.setInput(cipherText);
		elGamal.decrypt();
		assertArrayEquals(message, elGamal.getOutput());

		elGamal.setInput(new byte[127]);
		assertEquals(112, assertThrows(CertException.class, elGamal::decrypt).getCode());

		elGamal.setBase64Wrapped(true);
		elGamal.setInput(message);
		elGamal.encrypt();
		elGamal.setInput(elGamal.getOutput());
		elGamal.decrypt();
		assertArrayEquals(message, elGamal.getOutput());
	}

	@Test
	void dsaSignsAndVerifies() throws Exception {
		DsaSignature dsa = (DsaSignature) DsaSignature.getInstance("DSA");
		dsa.setKey(dsa.generateKey(true));
		byte[] hash = MessageDigest.getInstance("SHA-256").digest("document".getBytes());
		byte[] signature = dsa.sign(hash);
		assertTrue(dsa.verify(hash, signature));
		hash[0] ^= 1;
		assertFalse(dsa.verify(hash, signature));
		assertThrows(CryptoException.class, () -> DsaSignature.getInstance("dsa"));
	}

	@Test
	void diffieHellmanSidesAgree() {
		DiffieHellman initiator = DiffieHellman.newInitiator();
		DiffieHellman responder = DiffieHellman.newResponder();
		initiator.initialize(true);
		responder.initialize(true);
		initiator.setExponent(responder.getPublicValue());
		responder.setExponent(initiator.getPublicValue());
		assertArrayEquals(initiator.getSecretBytes(), responder.getSecretBytes());
		assertNotEquals(1, initiator.getSecretBytes().length);
	}

	@Test
	void randomGeneratorFollowsSettings() {
		for (int algorithm : new int[] { 0, 2, 3, 4 }) {
			RandomGenerator random = new RandomGenerator(null, new Object());
			random.setAlgorithm(algorithm);
			random.setLength(40);
			random.generateBytes();
			assertEquals(40, random.getOutput().length);
			random.setMin(10);
			random.setMax(20);
			for (int i = 0; i < 50; i++) {
				random.generateInt();
				assertTrue(random.getLastInt() >= 10 && random.getLastInt() < 20);
			}
		}

		// A set seed repeats the sequence; Mersenne Twister matches the MT19937 reference output.
		RandomGenerator a = new RandomGenerator(null, new Object());
		RandomGenerator b = new RandomGenerator(null, new Object());
		a.addSeed("seed".getBytes());
		b.addSeed("seed".getBytes());
		a.generateBytes();
		b.generateBytes();
		assertArrayEquals(a.getOutput(), b.getOutput());
		a.setAlgorithm(4);
		a.addSeed(new byte[] { 0, 0, 1, 0x23, 0, 0, 2, 0x34, 0, 0, 3, 0x45, 0, 0, 4, 0x56 });
		a.setMin(Integer.MIN_VALUE);
		a.setMax(Integer.MAX_VALUE);
		a.generateInt();
		assertEquals(1067595299, a.getLastInt());

		a.setMin(5);
		a.setMax(5);
		assertEquals(105, assertThrows(CertException.class, a::generateInt).getCode());
		a.setMax(6);
		a.setAlgorithm(1);
		assertEquals(101, assertThrows(CertException.class, a::generateBytes).getCode());
	}

	@Test
	void keyDerivationMatchesPkcs12() throws Exception {
		byte[] salt = { 1, 2, 3, 4, 5, 6, 7, 8 };
		KeyDerivation derivation = new KeyDerivation();
		derivation.setHashAlgorithm("SHA1");
		derivation.setPassword("secret");
		derivation.setSalt(salt);

		PKCS12ParametersGenerator oracle = new PKCS12ParametersGenerator(new SHA1Digest());
		oracle.init(PBEParametersGenerator.PKCS12PasswordToBytes("secret".toCharArray()), salt, 1000);
		ParametersWithIV keyAndIv = (ParametersWithIV) oracle.generateDerivedParameters(24 * 8, 8 * 8);
		assertArrayEquals(((KeyParameter) keyAndIv.getParameters()).getKey(), derivation.deriveKey(1000, 24));
		assertArrayEquals(keyAndIv.getIV(), derivation.deriveIv(1000, 8));
		assertArrayEquals(((KeyParameter) oracle.generateDerivedMacParameters(20 * 8)).getKey(), derivation.deriveMac(1000, 20));
	}

	@Test
	void keyDeriverHmacIsPbkdf2() throws Exception {
		byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new PBEKeySpec("pw".toCharArray(), "saltsalt".getBytes(), 1000, 32 * 8)).getEncoded();
		assertArrayEquals(expected, KeyDeriver.deriveKeyBytes(1000, "HmacSHA1", "saltsalt", "pw".getBytes(), 32, false));
	}
}
