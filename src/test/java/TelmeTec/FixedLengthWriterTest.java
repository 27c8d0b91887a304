package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FixedLengthWriterTest {

	@Test
	void writesItsValueInThreeBigEndianBytes() {
		FixedLengthWriter writer = new FixedLengthWriter();
		writer.value = 0x0102ff;
		OutputBuffer out = new OutputBuffer();
		writer.write(out);
		assertArrayEquals(new byte[] { 1, 2, (byte) 0xff }, out.toByteArray());
		writer.value = 1 << 24;
		assertThrows(RandomException.class, () -> writer.write(new OutputBuffer()));
	}
}
