package TelmeTec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding for URLs. Mode 3 keeps the characters OData query options use as they are
 * ('()$,:@/!*); a space becomes %20, never "+".
 */
public class UrlCodec {
	private int mode = 3;
	private String input = "";
	private String output = "";
	private String encodedInput = "";
	private String decodedOutput = "";

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setInput(String input) {
		this.input = input == null ? "" : input;
	}

	public void setEncodedInput(String input) {
		this.encodedInput = input == null ? "" : input;
	}

	public String getOutput() {
		return output;
	}

	public String getDecodedOutput() {
		return decodedOutput;
	}

	public void encode() {
		String keep = mode == 3 ? "-._~'()$,:@/!*" : "-._~";
		StringBuilder sb = new StringBuilder();
		for (byte b : input.getBytes(StandardCharsets.UTF_8)) {
			char c = (char)(b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || keep.indexOf(c) >= 0)
				sb.append(c);
			else
				sb.append('%').append(String.format("%02X", b & 0xff));
		}
		output = sb.toString();
	}

	public void decode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < encodedInput.length(); i++) {
			char c = encodedInput.charAt(i);
			if (c == '%' && i + 2 < encodedInput.length()) {
				out.write(Integer.parseInt(encodedInput.substring(i + 1, i + 3), 16));
				i += 2;
			}
			else {
				byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
			}
		}
		decodedOutput = new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
