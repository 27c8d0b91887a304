package TelmeTec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class TripleDesTest {
	@Test
	void encryptMatchesJdkCbcAndDecryptsBack() throws Exception {
		byte[] key = "0123456789abcdefFEDCBA98".getBytes("US-ASCII");
		byte[] iv = { 1, 2, 3, 4, 5, 6, 7, 8 };
		byte[] data = "ten bytes!".getBytes("US-ASCII");

		byte[] encrypted = TripleDes.encrypt(data, key, iv);

		assertEquals(16, encrypted.length);
		Cipher jdk = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
		assertArrayEquals(data, jdk.doFinal(encrypted));
	}
}
