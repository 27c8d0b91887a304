package TelmeTec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class BlockCiphersTest {
	static final byte[] KEY = "0123456789abcdefFEDCBA98".getBytes();
	static final byte[] IV = { 1, 2, 3, 4, 5, 6, 7, 8 };
	static final byte[] DATA = "The quick brown fox jumps".getBytes();

	static byte[] jdk(String transformation, byte[] key, byte[] iv, int direction, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation);
		SecretKeySpec spec = new SecretKeySpec(key, transformation.substring(0, transformation.indexOf('/')));
		if (iv == null) {
			cipher.init(direction, spec);
		} else {
			cipher.init(direction, spec, new IvParameterSpec(iv));
		}
		return cipher.doFinal(data);
	}

	static byte[] hex(String text) {
		return HexFormat.of().parseHex(text);
	}

	@Test
	void tripleDesModesMatchJdk() throws Exception {
		String[] jdkModes = { "CBC/PKCS5Padding", "ECB/PKCS5Padding", "OFB/NoPadding", "CFB/NoPadding", "CTS/NoPadding" };
		for (int mode = 1; mode <= 5; mode++) {
			byte[] expected = jdk("DESede/" + jdkModes[mode - 1], KEY, mode == 2 ? null : IV, Cipher.ENCRYPT_MODE, DATA);
			assertArrayEquals(expected, new BlockCipherEngine(KEY, IV, mode, mode <= 2 ? 2 : 1).doFinal(DATA, 0, DATA.length), "mode " + mode);
		}
	}

	@Test
	void tripleDesPaddingsAreAddedAndRemoved() throws Exception {
		String[] tails = { "07070707070707", "00000000000000", "00000000000007", "07" };
		for (int padding = 2; padding <= 5; padding++) {
			byte[] encrypted = new BlockCipherEngine(KEY, IV, 1, padding).doFinal(DATA, 0, DATA.length);
			String raw = HexFormat.of().formatHex(jdk("DESede/CBC/NoPadding", KEY, IV, Cipher.DECRYPT_MODE, encrypted));
			assertEquals(true, raw.endsWith(tails[padding - 2]), "padding " + padding);
			byte[] decrypted = new CbcDecryptor(KEY, IV, 1, padding).doFinal(encrypted, 0, encrypted.length);
			assertArrayEquals(padding == 3 ? Arrays.copyOf(DATA, 32) : DATA, decrypted);
		}
	}

	@Test
	void algorithmObjectEncryptsAndDecryptsTripleDes() throws Exception {
		AesCipherFactory factory = new AesCipherFactory();
		factory.initKey(KEY);
		byte[] encrypted = factory.createEncryptor(KEY, IV).doFinal(DATA, 0, DATA.length);

		assertArrayEquals(jdk("DESede/CBC/PKCS5Padding", KEY, IV, Cipher.ENCRYPT_MODE, DATA), encrypted);
		assertArrayEquals(DATA, factory.createDecryptor(KEY, IV).doFinal(encrypted, 0, encrypted.length));
		assertThrows(CipherException.class, () -> factory.initKey(new byte[20]));
	}

	@Test
	void blockRulesRefuseBadInput() throws Exception {
		assertThrows(Exception.class, () -> new BlockCipherEngine(KEY, IV, 1, 1).doFinal(DATA, 0, DATA.length));
		assertThrows(Exception.class, () -> new BlockCipherEngine(KEY, IV, 5, 1).doFinal(DATA, 0, 8));
		byte[] encrypted = new BlockCipherEngine(KEY, IV, 1, 2).doFinal(DATA, 0, DATA.length);
		encrypted[encrypted.length - 1] ^= 1;
		assertThrows(Exception.class, () -> new CbcDecryptor(KEY, IV, 1, 2).doFinal(encrypted, 0, encrypted.length));
	}

	@Test
	void desAndTeaFamilyMatchReferenceVectors() throws Exception {
		byte[] key = hex("000102030405060708090a0b0c0d0e0f");
		byte[] block = new byte[8];
		int[] words = new int[4];
		XteaCipher.encrypt(block, words, 32);
		assertArrayEquals(hex("41ea3a0a94baa940"), block);
		SimpleTeaCipher.decryptBlock(block, words, 32);
		assertArrayEquals(new byte[8], block);
		assertArrayEquals(hex("41ea3a0a94baa940"), new KeyedBlockCipher(new byte[16], null, 2, 1, 32).doFinal(new byte[8], 0, 8));
		assertArrayEquals(hex("497df3d072612cb5"), new CtrCipherStream(key, null, 2, 1, 32, 1).doFinal("ABCDEFGH".getBytes(), 0, 8));
		assertArrayEquals(hex("053704ab575d8c80"), new KeyStreamCipher(new byte[16], new byte[8], 2, 1).doFinal(new byte[8], 0, 8));
		assertArrayEquals(jdk("DES/ECB/NoPadding", IV, null, Cipher.ENCRYPT_MODE, IV), new KeyedBlockCipher2(IV, null, 2, 1).doFinal(IV, 0, 8));
	}

	@Test
	void rc2MatchesRfc2268AndStreams() throws Exception {
		byte[] encrypted = Rc2Cipher.encrypt(new byte[8], new byte[8], new byte[8], 63);
		assertArrayEquals(hex("ebb773f993278eff"), Arrays.copyOf(encrypted, 8));
		assertArrayEquals(new byte[8], Rc2Cipher.decrypt(encrypted, new byte[8], new byte[8], 63));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Digest sha1 = new Sha1Digest();
		Rc2Cipher.encryptStream(IV, new ByteArrayInputStream(DATA), out, KEY, IV, 40, new Digest[] { sha1, null });
		byte[] both = Arrays.copyOf(IV, IV.length + DATA.length);
		System.arraycopy(DATA, 0, both, IV.length, DATA.length);
		assertArrayEquals(Rc2Cipher.encrypt(both, KEY, IV, 40), out.toByteArray());
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(both), sha1.getHash());
	}

	@Test
	void aesGcmMatchesJdkAndRefusesChangedTag() throws Exception {
		byte[] key = hex("000102030405060708090a0b0c0d0e0f");
		byte[] nonce = hex("cafebabefacedbaddecaf888");
		byte[] aad = "header".getBytes();
		AesGcmCipher gcm = new AesGcmCipher();
		AeadEngine encryptor = gcm.createEncryptor(key, nonce, aad);
		byte[] encrypted = ((BlockModeBase) encryptor).doFinal(DATA, 0, DATA.length);
		byte[] tag = encryptor.getTag();

		Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(96, nonce));
		jdk.updateAAD(aad);
		byte[] expected = jdk.doFinal(DATA);
		assertArrayEquals(Arrays.copyOf(expected, DATA.length), encrypted);
		assertArrayEquals(Arrays.copyOfRange(expected, DATA.length, expected.length), tag);

		assertArrayEquals(DATA, ((AeadBlockBase) gcm.createDecryptor(key, nonce, aad, tag)).processBytes(encrypted, 0, encrypted.length));
		tag[0] ^= 1;
		assertThrows(CertException.class, () -> ((AeadBlockBase) gcm.createDecryptor(key, nonce, aad, tag)).processBytes(encrypted, 0, encrypted.length));
	}
}
