package TelmeTec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

/** GUID and SID values of a directory attribute as text and back. */
class DirectoryAttributeTest
{
	static String text(DirectoryAttribute a)
	{
		return new String(a.getFormattedValue());
	}

	@Test
	void guidAndSidTextForms()
	{
		DirectorySchema schema = new DirectorySchema(true, true);
		byte[] guid = { 0x33, 0x22, 0x11, 0x00, 0x55, 0x44, 0x77, 0x66, (byte) 0x88, (byte) 0x99, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff };
		DirectoryAttribute a = new DirectoryAttribute(schema, "objectGUID", guid, 0);
		assertEquals("00112233-4455-6677-8899-aabbccddeeff", text(a));
		a.setValueFromText(a.getFormattedValue());
		assertArrayEquals(guid, a.getValue());

		ByteBuffer sid = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
		sid.put(new byte[] { 1, 5, 0, 0, 0, 0, 0, 5 }).putInt(21).putInt(1004336348).putInt(1177238915).putInt(682003330).putInt(512);
		DirectoryAttribute s = new DirectoryAttribute(schema, "objectSid", sid.array(), 0);
		assertEquals("S-1-5-21-1004336348-1177238915-682003330-512", text(s));
		s.setValueFromText(s.getFormattedValue());
		assertArrayEquals(sid.array(), s.getValue());

		assertEquals("S-1-5", text(new DirectoryAttribute(new DirectorySchema(true, false), "objectSid", "S-1-5".getBytes(), 0)));
	}
}
