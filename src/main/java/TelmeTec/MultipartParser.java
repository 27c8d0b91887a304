package TelmeTec;

import java.util.Vector;

/**
 * Splits a multipart/mixed $batch response. Changesets are opened; each application/http part
 * becomes "inner headers CRLF CRLF body", with its status line and MIME part headers dropped.
 * The boundary is taken from the first "--" line of the body.
 */
public class MultipartParser {
	private StringBuilder data = new StringBuilder();
	private Vector<String> parts = new Vector<String>();

	public void parse(String text) {
		if (text != null)
			data.append(text);
	}

	public void finish() {
		parts.clear();
		split(data.toString());
	}

	public int partCount() {
		return parts.size();
	}

	public Object getPart(int index) {
		return parts.elementAt(index);
	}

	private void split(String body) {
		int start = body.indexOf("--");
		if (start < 0)
			return;
		int eol = body.indexOf("\r\n", start);
		String boundary = body.substring(start, eol < 0 ? body.length() : eol).trim();
		String[] chunks = body.split(java.util.regex.Pattern.quote(boundary));
		for (int i = 1; i < chunks.length; i++) {
			String chunk = chunks[i];
			if (chunk.startsWith("--"))
				break;
			chunk = chunk.startsWith("\r\n") ? chunk.substring(2) : chunk;
			int sep = chunk.indexOf("\r\n\r\n");
			String headers = sep < 0 ? chunk : chunk.substring(0, sep);
			String content = sep < 0 ? "" : chunk.substring(sep + 4);
			if (headers.toLowerCase().contains("multipart/mixed"))
				split(content);
			else
				parts.add(httpPart(content));
		}
	}

	/** drops the status line of an embedded HTTP response, keeping its headers and body */
	private static String httpPart(String content) {
		if (content.startsWith("HTTP/"))
			content = content.indexOf("\r\n") < 0 ? "" : content.substring(content.indexOf("\r\n") + 2);
		int sep = content.startsWith("\r\n") ? 0 : content.indexOf("\r\n\r\n");
		String headers = sep <= 0 ? "" : content.substring(0, sep);
		String body = sep < 0 ? content : content.substring(sep + (sep == 0 ? 2 : 4));
		while (body.endsWith("\r\n"))
			body = body.substring(0, body.length() - 2);
		return headers + "\r\n\r\n" + body;
	}
}
