package TelmeTec;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * A PacketReader over one received packet.
 */
public class PacketBuffer extends PacketReader {
	public PacketBuffer(byte[] data) {
		super(data);
	}

	public static byte[] encode(String value, Charset charset) throws IOException {
		return PacketWriter.toBytes(value, charset);
	}
}
