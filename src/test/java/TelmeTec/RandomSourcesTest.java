package TelmeTec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class RandomSourcesTest {
	@Test
	void isaacFollowsReferenceAlgorithm() {
		// Reference ISAAC (randinit without a seed), words handed out from the top of each batch.
		IsaacRandom isaac = new IsaacRandom();
		int[] expected = { 0x71d71fd2, 0xb54adae7, 0xd4788559, 0xc36129fa };
		for (int value : expected) {
			assertEquals(value, isaac.next());
		}
		for (int i = 4; i < 256; i++) {
			isaac.next();
		}
		assertEquals(0x01a40b7d, isaac.next());
	}

	@Test
	void secureRandomFillsOnlyTheRange() {
		SecureRandomSource random = new SecureRandomSource();
		byte[] bytes = new byte[64];
		random.fillRange(bytes, 8, 48);
		assertArrayEquals(new byte[8], java.util.Arrays.copyOfRange(bytes, 0, 8));
		assertArrayEquals(new byte[8], java.util.Arrays.copyOfRange(bytes, 56, 64));
		assertFalse(java.util.Arrays.equals(new byte[48], java.util.Arrays.copyOfRange(bytes, 8, 56)));
	}
}
