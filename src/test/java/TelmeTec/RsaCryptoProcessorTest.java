package TelmeTec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;
import java.security.Signature;

import org.junit.jupiter.api.Test;

class RsaCryptoProcessorTest {
	private static final byte[] MESSAGE = "attack at dawn".getBytes();

	@Test
	void encryptsAndDecryptsWithPkcs1AndOaep() {
		for (boolean oaep : new boolean[] { false, true }) {
			RsaCryptoProcessor rsa = new RsaCryptoProcessor(null, new Object());
			rsa.generateKey();
			rsa.setUseOaep(oaep);
			rsa.setInputData(MESSAGE);
			rsa.encrypt();
			byte[] cipherText = rsa.getOutputData();
			assertEquals(256, cipherText.length);

			// Decryption reads the recipient key.
			rsa.setRecipientKeyMaterial(rsa.getKeyMaterial());
			rsa.setInputData(cipherText);
			rsa.decrypt();
			assertArrayEquals(MESSAGE, rsa.getOutputData());
		}
	}

	@Test
	void signedHashVerifiesAndChangedSignatureFails() throws Exception {
		for (boolean pss : new boolean[] { false, true }) {
			RsaCryptoProcessor rsa = new RsaCryptoProcessor(null, new Object());
			rsa.getProperty("UsePSS=" + pss);
			rsa.generateKey();
			rsa.setInputData(MESSAGE);
			rsa.signHash();
			assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(MESSAGE), rsa.getHashValue());
			byte[] signature = rsa.getSignature();

			KeyObject key = new KeyObject();
			rsa.getKeyMaterial().copyTo(key);
			if (!pss) {
				Signature jdk = Signature.getInstance("SHA1withRSA");
				jdk.initVerify(key.publicKey);
				jdk.update(MESSAGE);
				assertTrue(jdk.verify(signature));
			}

			rsa.setSignerKeyMaterial(rsa.getKeyMaterial());
			assertTrue(rsa.verifyHash());
			signature[5] ^= 1;
			rsa.setSignature(signature);
			assertFalse(rsa.verifyHash());
		}
	}

	@Test
	void paddingErrorsAreReported() {
		RsaCryptoProcessor rsa = new RsaCryptoProcessor(null, new Object());
		assertEquals(102, assertThrows(RandomException.class, rsa::encrypt).getCode());

		rsa.generateKey();
		rsa.setInputData(new byte[246]);
		assertEquals(220, assertThrows(RandomException.class, rsa::encrypt).getCode());

		rsa.setInputData(MESSAGE);
		rsa.encrypt();
		byte[] cipherText = rsa.getOutputData();
		RsaCryptoProcessor other = new RsaCryptoProcessor(null, new Object());
		other.generateKey();
		other.setRecipientKeyMaterial(other.getKeyMaterial());
		other.setInputData(cipherText);
		assertEquals(220, assertThrows(RandomException.class, other::decrypt).getCode());
	}

	@Test
	void keySizeIsChecked() {
		RsaCryptoProcessor rsa = new RsaCryptoProcessor(null, new Object());
		rsa.getProperty("KeySize=100");
		assertEquals(101, assertThrows(RandomException.class, rsa::generateKey).getCode());

		KeySizeSpec[] sizes = { new KeySizeSpec(128, 256, 64) };
		assertTrue(CryptoUtil.isValidKeySize(sizes, 192));
		assertFalse(CryptoUtil.isValidKeySize(sizes, 160));
		assertEquals("Invalid key size: must be a multiple of 64 bits between 128 and 256.",
				assertThrows(CipherException.class, () -> CryptoUtil.throwInvalidKeySize(sizes)).getMessage());
	}
}
