package TelmeTec;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;

/**
 * A CipherSink over an output stream; with a cipher the bytes are enciphered on the way (none:
 * they pass as they are), and close writes the cipher's last block.
 */
class OutputSink implements CipherSink {

	private final OutputStream out;
	private final Cipher cipher;
	private boolean sync = false;

	OutputSink(OutputStream out, Cipher cipher) {
		this.out = out;
		this.cipher = cipher;
	}

	@Override
	public void setSyncEnabled(boolean enabled) {
		sync = enabled;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		byte[] data = cipher == null ? java.util.Arrays.copyOfRange(b, off, off + len) : cipher.update(b, off, len);
		if (data != null) {
			out.write(data);
		}
		if (sync) {
			out.flush();
		}
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		try {
			if (cipher != null) {
				out.write(cipher.doFinal());
			}
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			out.close();
		}
	}
}
