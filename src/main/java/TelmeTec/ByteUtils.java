package TelmeTec;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between values and bytes.
 */
class ByteUtils {

    //
    // One byte per char (ISO-8859-1).
    //
    public static byte[] toBytes(String value) {
        return value.getBytes(StandardCharsets.ISO_8859_1);
    }

    //
    // Four bytes, high byte first.
    //
    public static byte[] intToBytes(int value) {
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }

    //
    // An unsigned 16-bit value stored low byte first, as ZIP headers store it.
    //
    public static int readUInt16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    //
    // High byte first, without the leading zero bytes (at least one byte).
    //
    public static byte[] toBytes(long value) {
        int n = 1;
        while (n < 8 && (value >>> (8 * n)) != 0) {
            n++;
        }
        byte[] bytes = new byte[n];
        for (int i = 0; i < n; i++) {
            bytes[i] = (byte) (value >>> (8 * (n - 1 - i)));
        }
        return bytes;
    }
}
