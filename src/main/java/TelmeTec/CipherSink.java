package TelmeTec;

import java.io.IOException;

/**
 * Where a CipherWriter's bytes go; with sync enabled each write is flushed at once.
 */
interface CipherSink {

	void setSyncEnabled(boolean enabled);

	void write(byte[] b, int off, int len) throws IOException;

	void flush() throws IOException;

	void close() throws IOException;
}
