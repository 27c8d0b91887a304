package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The zip and stream pieces: an entry's fields from a zip java.util.zip wrote, the Huffman code
 * table decoding back, and the layered output stream.
 */
class ZipPiecesTest {

	@Test
	void entryFieldsFromAZipJavaWrote() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		long time = new java.util.GregorianCalendar(2021, 4, 17, 13, 45, 30).getTimeInMillis();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			ZipEntry entry = new ZipEntry("a.txt");
			entry.setTime(time);
			zip.putNextEntry(entry);
			zip.write("hello zip".getBytes());
		}
		ByteBuffer local = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(0x04034b50, local.getInt(0));
		ZipEntryInfo info = new ZipEntryInfo("a.txt");
		info.setMethod(local.getShort(8));
		info.setDosTime(local.getInt(10));
		assertEquals(time, info.getLastModified());
		assertEquals(local.getInt(10), info.getDosTime());
		assertEquals(ZipEntry.DEFLATED, info.getMethod());

		info.setAesStrength(3);
		info.appendAesExtra();
		byte[] extra = info.getExtra();
		assertEquals(0x9901, (extra[0] & 0xff) | (extra[1] & 0xff) << 8);
		ZipEntryInfo read = new ZipEntryInfo("a.txt");
		read.parseAesExtra(java.util.Arrays.copyOfRange(extra, 4, 11));
		assertEquals(ZipEntry.DEFLATED, read.getMethod());
		assertThrows(IOException.class, () -> read.parseAesExtra(new byte[6]));
	}

	@Test
	void huffmanCodesDecodeBack() {
		String text = "Hello, Huffman ~ {0-9}!";
		StringBuilder bits = new StringBuilder();
		for (char c : text.toCharArray()) {
			for (byte b : CodeTable.code(c - ' ')) {
				bits.append(b);
			}
		}
		HuffmanTree tree = new HuffmanTree();
		StringBuffer decoded = new StringBuffer();
		int start = 0;
		for (int end = 1; end <= bits.length(); end++) {
			byte[] code = new byte[end - start];
			for (int i = 0; i < code.length; i++) {
				code[i] = (byte) (bits.charAt(start + i) - '0');
			}
			if (tree.find(code, decoded)) {
				start = end;
			}
		}
		assertEquals(text, decoded.toString());
		assertEquals(bits.length(), start);
	}

	@Test
	void layeredStreamWritesHeaderBodyAndFooter() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FilteredOutputStream stream = new FilteredOutputStream(out) {
			@Override
			protected void writeHeader() {
				writeByte('<');
			}

			@Override
			protected void writeFooter() throws IOException {
				writeTag('>');
			}
		};
		stream.write("body".getBytes());
		stream.flush();
		assertEquals("<body", out.toString());
		stream.close();
		assertEquals("<body>", out.toString());
		assertThrows(IOException.class, () -> stream.write(1));
	}
}
