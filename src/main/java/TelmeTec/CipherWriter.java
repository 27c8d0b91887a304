package TelmeTec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes a FilteredOutputStream's bytes to its sink. Single bytes are held until the next write,
 * tag, flush or finish, so writeByte throws nothing.
 */
class CipherWriter {

	private final CipherSink sink;
	private final ByteArrayOutputStream held = new ByteArrayOutputStream();

	CipherWriter(CipherSink sink) {
		this.sink = sink;
	}

	void writeByte(int b) {
		held.write(b);
	}

	void write(byte[] b, int off, int len) throws IOException {
		flushHeld();
		sink.write(b, off, len);
	}

	/** One tag byte. */
	void writeTag(int tag) throws IOException {
		writeByte(tag);
		flushHeld();
	}

	void flush() throws IOException {
		flushHeld();
	}

	void finish() throws IOException {
		flushHeld();
	}

	private void flushHeld() throws IOException {
		if (held.size() > 0) {
			byte[] b = held.toByteArray();
			held.reset();
			sink.write(b, 0, b.length);
		}
	}
}
