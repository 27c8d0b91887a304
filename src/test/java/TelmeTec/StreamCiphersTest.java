package TelmeTec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class StreamCiphersTest {
	@Test
	void rc4MatchesVectorAndDecryptsBack() {
		byte[] data = "Plaintext".getBytes();
		Rc4Cipher rc4 = new Rc4Cipher();
		rc4.setKey("Key".getBytes());
		rc4.process(data);
		assertArrayEquals(HexFormat.of().parseHex("bbf316e8d940af0ad3"), data);

		Rc4Cipher again = new Rc4Cipher();
		again.setKey("Key".getBytes());
		again.transform(data);
		assertArrayEquals("Plaintext".getBytes(), data);
	}

	@Test
	void rc4EngineGivesTheSameKeystream() throws Exception {
		byte[] out = new KeyedStream("Key".getBytes(), new byte[8], 2, 1).doFinal(new byte[16], 0, 16);
		Rc4Cipher rc4 = new Rc4Cipher();
		rc4.setKey("Key".getBytes());
		rc4.process(out);
		assertArrayEquals(new byte[16], out);
	}

	@Test
	void aesCtrUsesLittleEndianCounterFromOne() throws Exception {
		byte[] key = HexFormat.of().parseHex("000102030405060708090a0b0c0d0e0f");
		byte[] data = new byte[32];
		new AesCtrStream(key).processAll(data);

		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		byte[] counters = new byte[32];
		counters[0] = 1;
		counters[16] = 2;
		assertArrayEquals(aes.doFinal(counters), data);

		AesCtrStream stream = new AesCtrStream(key);
		stream.processBlocks(data, 0, 16);
		byte[] second = java.util.Arrays.copyOfRange(data, 16, 32);
		stream.xorBlock(second);
		assertArrayEquals(new byte[16], second);
		assertThrows(IOException.class, () -> stream.processBlocks(data, 0, 20));
		assertThrows(IOException.class, () -> stream.xorBlock(new byte[15]));
	}
}
