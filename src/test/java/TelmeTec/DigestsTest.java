package TelmeTec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class DigestsTest {
	static final byte[] DATA = new byte[200];

	static {
		for (int i = 0; i < DATA.length; i++) {
			DATA[i] = (byte) (i * 31);
		}
	}

	static byte[] jdkMac(String algorithm, byte[] key) throws Exception {
		Mac mac = Mac.getInstance(algorithm);
		mac.init(new SecretKeySpec(key, algorithm));
		return mac.doFinal(DATA);
	}

	@Test
	void digestsMatchJdkAndKeccakVector() throws Exception {
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(DATA), new Sha1Digest().computeHash(DATA));
		assertArrayEquals(MessageDigest.getInstance("SHA-224").digest(DATA), new Sha224Digest().computeHash(DATA));
		Keccak sha3 = new Keccak();
		sha3.setVersion(2);
		assertArrayEquals(MessageDigest.getInstance("SHA3-512").digest(DATA), sha3.computeHash(DATA));
		byte[] oneShort = java.util.Arrays.copyOf(DATA, 71);
		assertArrayEquals(MessageDigest.getInstance("SHA3-512").digest(oneShort), sha3.computeHash(oneShort));
		assertArrayEquals(HexFormat.of().parseHex("0eab42de4c3ceb9235fc91acffe746b29c29a8c366b7c60e4e67c466f36a4304"
				+ "c00fa9caf9d87976ba469bcbe06713b435f091ef2769fb160cdab33d3670680e"), new Keccak().computeHash(new byte[0]));
	}

	@Test
	void keccakHashesFromTheGivenOffset() throws Exception {
		Keccak sha3 = new Keccak();
		sha3.setVersion(2);
		sha3.transformBlock(DATA, 5, 150, null, 0);
		sha3.transformFinalBlock(DATA, 155, 10);
		assertArrayEquals(MessageDigest.getInstance("SHA3-512").digest(java.util.Arrays.copyOfRange(DATA, 5, 165)), sha3.getHash());
		assertThrows(DigestParameterException.class, () -> sha3.setVersion(3));
		assertThrows(NullInputException.class, () -> sha3.transformBlock(null, 0, 0, null, 0));
	}

	@Test
	void hmacsMatchJdk() throws Exception {
		byte[] longKey = new byte[100];
		assertArrayEquals(jdkMac("HmacSHA224", longKey), new Sha224Digest2(longKey).computeHash(DATA));
		Md5Hash md5 = new Md5Hash("key".getBytes());
		assertArrayEquals(jdkMac("HmacMD5", "key".getBytes()), md5.computeHash(DATA));
		assertArrayEquals(jdkMac("HmacMD5", "key".getBytes()), md5.computeHash(DATA));
		assertArrayEquals(jdkMac("HmacSHA1", "seed".getBytes()), new Sha1Digest("seed".getBytes()).computeHash(DATA));
		assertArrayEquals(HexFormat.of().parseHex("dd2701993d29fdd0b032c233cec63403"), new Md5Hash().computeHash("abc".getBytes()));
	}

	@Test
	void hmacRefusesKeyChangeAndUnknownAlgorithm() throws Exception {
		Sha224Digest2 hmac = new Sha224Digest2("k".getBytes());
		hmac.transformBlock(DATA, 0, 10, null, 0);
		assertThrows(CryptoException2.class, () -> hmac.setKey("other".getBytes()));
		assertThrows(CryptoException2.class, () -> hmac.setAlgorithm("SHA3"));
	}

	@Test
	void adler32MatchesJdk() {
		Adler32 adler = new Adler32();
		adler.update(DATA, 7, 190);
		java.util.zip.Adler32 jdk = new java.util.zip.Adler32();
		jdk.update(DATA, 7, 190);
		assertEquals(jdk.getValue(), adler.getValue());
		assertEquals(jdk.getValue(), Integer.toUnsignedLong(java.nio.ByteBuffer.wrap(adler.getBytes()).getInt()));
	}
}
