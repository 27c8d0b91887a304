package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class MimeMessageTest
{
	private static final String MESSAGE = "MIME-Version: 1.0\r\n"
			+ "Content-Type: multipart/mixed;\r\n boundary=\"XYZ\"\r\n"
			+ "Subject: =?UTF-8?B?R3LDvMOfZQ==?=\r\n\r\n"
			+ "preamble\r\n--XYZ\r\nContent-Type: text/plain; charset=utf-8\r\n\r\nHello\r\n"
			+ "--XYZ\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64\r\n\r\nAAECAw==\r\n"
			+ "--XYZ--\r\n";

	private static byte[] bytes(String s)
	{
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String header(MimePart part, String name)
	{
		Vector headers = part.getHeaders();
		for (int i = 0; i < headers.size(); i++)
			if (((MimeHeader) headers.get(i)).isNamed(name))
				return ((MimeHeader) headers.get(i)).getValue();
		return null;
	}

	private static byte[] body(MimeMessage m, int index)
	{
		m.encodePart(m.getPart(index), false);
		return m.getPart(index).data;
	}

	@Test
	void decodesPartsAndHeaders()
	{
		List<String> events = new ArrayList<String>();
		List<Integer> progress = new ArrayList<Integer>();
		MimeMessage m = new MimeMessage(new MimeListener()
		{
			public void onHeader(int part, String name, byte[] value)
			{
				events.add(part + " " + name + ": " + new String(value, StandardCharsets.ISO_8859_1));
			}

			public void onProgress(int percent)
			{
				progress.add(percent);
			}
		}, new Object());
		m.setMessage(bytes(MESSAGE));
		m.run(2);

		assertEquals(2, m.getParts().size());
		assertTrue(events.contains("-1 Content-Type: multipart/mixed; boundary=\"XYZ\""), events.toString());
		assertTrue(events.contains("-1 Subject: Gr\u00fc\u00dfe"), events.toString());
		assertTrue(events.contains("1 Content-Transfer-Encoding: base64"), events.toString());
		assertEquals("XYZ", m.getRootBoundary());
		assertEquals("text/plain", m.getPart(0).getContentType());
		assertEquals("application/octet-stream", header(m.getPart(1), "Content-Type"));
		m.getPart(0).setName("a");
		assertEquals("text/plain; charset=utf-8", header(m.getPart(0), "Content-Type"));
		assertEquals("Hello", new String(body(m, 0), StandardCharsets.ISO_8859_1));
		assertArrayEquals(new byte[] { 0, 1, 2, 3 }, body(m, 1));
		assertEquals(100, progress.get(progress.size() - 1));
	}

	@Test
	void encodedPartsDecodeBack()
	{
		MimeMessage m = new MimeMessage(null, new Object());
		m.getProperty("IncludeHeaders=true");
		MimePart text = new MimePart(false, m);
		text.setContentType("text/plain");
		text.setValue("caf\u00e9 = 100%\r\nsecond line ");
		text.getHeaders().add(new MimeHeader("Content-Transfer-Encoding", "quoted-printable"));
		m.addPart(text);
		MimePart binary = new MimePart(false, m);
		binary.setContentType("application/octet-stream");
		binary.data = new byte[300];
		for (int i = 0; i < binary.data.length; i++)
			binary.data[i] = (byte) i;
		binary.getHeaders().add(new MimeHeader("Content-Transfer-Encoding", "base64"));
		m.addPart(binary);
		m.run(4);
		String encoded = new String(m.getMessage(), StandardCharsets.ISO_8859_1);
		assertTrue(encoded.contains("caf=C3=A9 =3D 100%\r\nsecond line=20"), encoded);

		MimeMessage d = new MimeMessage(null, new Object());
		d.setMessage(m.getMessage());
		d.run(2);
		assertEquals(2, d.getParts().size());
		assertEquals("text/plain", d.getPart(0).getContentType());
		assertEquals("caf\u00e9 = 100%\r\nsecond line ", new String(body(d, 0), StandardCharsets.UTF_8));
		assertArrayEquals(binary.data, body(d, 1));
	}

	@Test
	void longHeadersAreFoldedAndUnfolded()
	{
		MimeMessage m = new MimeMessage(null, new Object());
		m.getProperty("IncludeHeaders=true");
		MimePart part = new MimePart(false, m);
		String words = "alpha beta gamma delta epsilon zeta eta theta iota kappa lambda mu nu xi omicron pi rho";
		part.getHeaders().add(new MimeHeader("X-Words", words));
		part.setValue("x");
		m.addPart(part);
		m.run(4);
		String encoded = new String(m.getMessage(), StandardCharsets.ISO_8859_1);
		for (String line : encoded.split("\r\n"))
			assertTrue(line.length() <= 70, line);
		assertTrue(encoded.contains("\r\n "), encoded);

		MimeMessage d = new MimeMessage(null, new Object());
		d.setMessage(m.getMessage());
		d.run(2);
		assertEquals(words, header(d.getPart(0), "X-Words"));
	}

	@Test
	void invalidQuotedPrintableFailsUnlessIgnored()
	{
		String msg = "Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\n"
				+ "Content-Transfer-Encoding: quoted-printable\r\n\r\nsoft=\r\nbreak =ZZ end\r\n--b--\r\n";
		MimeMessage m = new MimeMessage(null, new Object());
		m.setMessage(bytes(msg));
		m.run(2);
		CertException e = assertThrows(CertException.class, () -> m.encodePart(m.getPart(0), false));
		assertEquals(285, e.getCode());

		m.getProperty("IgnoreInvalidQPEncoding=true");
		assertEquals("softbreak =ZZ end", new String(body(m, 0), StandardCharsets.ISO_8859_1));
	}

	@Test
	void missingClosingBoundaryFailsUnlessAllowed()
	{
		String msg = "Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\n\r\nunterminated";
		MimeMessage m = new MimeMessage(null, new Object());
		m.setMessage(bytes(msg));
		assertEquals(282, assertThrows(CertException.class, () -> m.run(2)).getCode());

		m.getProperty("AllowMissingBoundary=true");
		m.setMessage(bytes(msg));
		m.run(2);
		assertEquals("unterminated", new String(body(m, 0), StandardCharsets.ISO_8859_1));
	}

	@Test
	void formFieldGivesPartWithHeaders() throws Exception
	{
		FormDataField field = new FormDataField("user name", "form-boundary");
		field.setValue("J%C3%BCrgen");
		assertTrue(field.isEncoded());
		assertEquals("form-boundary", field.getBoundary());
		FormDataField copy = (FormDataField) field.clone();
		copy.setName("other");
		copy.getHeaders();

		MimeMessage m = new MimeMessage(null, new Object());
		m.getProperty("IncludeHeaders=true");
		m.addPart(field);
		m.run(4);
		MimeMessage d = new MimeMessage(null, new Object());
		d.setMessage(m.getMessage());
		d.run(2);
		assertEquals("form-data; name=\"user name\"", header(d.getPart(0), "Content-Disposition"));
		assertEquals("J%C3%BCrgen", new String(body(d, 0), StandardCharsets.UTF_8));

		HeaderTarget target = new HeaderTarget();
		target.secondary = new byte[] { 1 };
		new MimeFieldSet().copyTo(target);
		assertArrayEquals(new byte[] { 1 }, target.secondary);
		assertArrayEquals(new byte[0], target.primary);
	}
}
