package TelmeTec;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Entry with a name and a 40-bit packed value. The value is split into a 20-bit
 * code that selects the charset, a flags byte, a 4-bit field and a trailing byte.
 */
public class ArchiveEntry implements CharsetEncoding {
    private static final int ENCRYPTED_FLAG = 0x01;
    private static final int STREAMED_FLAG = 0x02;
    private static final int DIRECTORY_FLAG = 0x04;
    private static final int SYMLINK_FLAG = 0x08;
    private static final int HIDDEN_FLAG = 0x10;
    private static final int LOCKED_FLAG = 0x20;
    private static final long CHECKSUM_MASK = 0xFFFFF;
    private static final int BYTE_MASK = 0xFF;
    private static final int HIGH_BYTE_MASK = 0xFF;
    private static final int NIBBLE_MASK = 0x0F;
    private String name;
    private long time;
    private int checksum;
    private byte flags;
    private byte flagsHigh;
    private byte flagsExt;
    private byte[] headerBytes = new byte[5];
    private Charset charset;


    /**
     * Create an entry given a name and a packed value. The low five bytes of the
     * value are reversed before the fields are extracted.
     *
     * @param entryName
     *   Entry Name
     *
     * @param entryTime
     *   Packed value
     */
    public ArchiveEntry(String entryName, long entryTime) {
        name = entryName;
        time = entryTime;
        // Swaps the low five bytes end for end and drops everything above bit 40. For example,
        // 0x0102030405 becomes 0x0504030201.
        long checksum1 =
                (0x00000000000000ffL & (entryTime >>> 32)) |
                        (0x000000000000ff00L & (entryTime >>> 16)) |
                        (0x0000000000ff0000L & (entryTime)) |
                        (0x00000000ff000000L & (entryTime << 16)) |
                        (0x000000ff00000000L & (entryTime << 32));
        // For that example the code is 0x30201, flags 0x40, the 4-bit field 0 and the top byte
        // 0x05.
        checksum = (int)(checksum1 & CHECKSUM_MASK);
        // Flags take bits 20 to 27, just above the 20-bit code, so the fields never overlap.
        flags = (byte)(checksum1 >>> 20 & BYTE_MASK);
        flagsHigh = (byte)(checksum1 >>> 28 & NIBBLE_MASK);
        flagsExt = (byte)(checksum1 >>> 32 & BYTE_MASK);
        // Stored low byte first, so for the example headerBytes is 01 02 03 04 05.
        headerBytes[0] = (byte)(checksum1 & BYTE_MASK);
        headerBytes[1] = (byte)(checksum1 >>> 8 & BYTE_MASK);
        headerBytes[2] = (byte)(checksum1 >>> 16 & BYTE_MASK);
        headerBytes[3] = (byte)(checksum1 >>> 24 & BYTE_MASK);
        headerBytes[4] = (byte)(checksum1 >>> 32 & BYTE_MASK);
        // Must run last because it reads the checksum field set above.
        charset = CharsetResolver.resolve(getChecksum());
    }


    /**
     * Entry name
     *
     * @return
     *   Whatever name was passed in
     */
    public String getName() {
        return (name);
    }


    /**
     * Encodes a string with the entry's charset.
     *
     * @param value
     *   Text to encode
     *
     * @return
     *   the encoded bytes
     *
     * @throws ProtocolException
     *   Thrown if the text cannot be encoded.
     */
    public byte[] encodeName(String value) throws ProtocolException {
        try {
            return PacketBuffer.encode(value, charset);
        } catch (IOException ex) {
            // Encoding failures surface as ProtocolException with code 0 and a text from
            // CodecException.describe.
            throw new ProtocolException(0, CodecException.describe(ex));
        }
    }


    /**
     * Decodes bytes with the entry's charset.
     *
     * @param headerBytes
     *   Buffer to decode
     *
     * @param offset
     *   Offset in this buffer
     *
     * @param length
     *   Number of bytes to decode
     *
     * @return
     *   The decoded text
     *
     * @throws ProtocolException
     *   Thrown if the bytes cannot be decoded.
     */
    public String decodeName(byte[] headerBytes, int offset, int length) throws ProtocolException {
        try {
            // The parameter hides the field of the same name, so the caller's buffer is decoded,
            // not this entry's header.
            return PacketBuffer.decode(headerBytes, offset, length, charset);
        } catch (IOException ex) {
            throw new ProtocolException(0, CodecException.describe(ex));
        }
    }


    /**
     * Packed value
     *
     * @return
     *   the value passed to the constructor
     */
    public long getTime() {
        return (time);
    }


    /**
     * The five bytes of the reordered value, low byte first
     *
     * @return
     *   header bytes
     */
    public byte[] getHeaderBytes() {
        // Returns the entry's own array, so changes made by the caller show up in later calls.
        return (headerBytes);
    }


    /**
     * Low 20 bits of the reordered value, used to select the charset
     *
     * @return
     *   the 20-bit code
     */
    public int getChecksum() {
        return (checksum);
    }


    /**
     * Entry flags
     *
     * @return
     *   Flags associated to the entry
     */
    public byte getFlags() {
        return (flags);
    }


    /**
     * The 4-bit field after the flags
     *
     * @return
     *   additional flags of the entry
     */
    public byte getFlagsHigh() {
        return (flagsHigh);
    }


    /**
     * The highest byte of the reordered value
     *
     * @return
     *   extended flags of the entry
     */
    public byte getFlagsExt() {
        return (flagsExt);
    }


    /**
     * @return
     *   true if flag bit 0x01 is set
     */
    public boolean isEncrypted() {
        // All flag tests read bits 20 to 27 of the reordered value, not of the raw packed value.
        return ((flags & ENCRYPTED_FLAG) != 0);
    }


    /**
     * @return
     *   true if flag bit 0x02 is set
     */
    public boolean isStreamed() {
        return ((flags & STREAMED_FLAG) != 0);
    }


    /**
     * @return
     *   true if flag bit 0x04 is set
     */
    public boolean isDirectory() {
        return ((flags & DIRECTORY_FLAG) != 0);
    }


    /**
     * @return
     *   true if flag bit 0x08 is set
     */
    public boolean isSymlink() {
        return ((flags & SYMLINK_FLAG) != 0);
    }


    /**
     * @return
     *   true if flag bit 0x10 is set
     */
    public boolean isHidden() {
        return ((flags & HIDDEN_FLAG) != 0);
    }


    /**
     * @return
     *   true if flag bit 0x20 is set
     */
    public boolean isLocked() {
        return ((flags & LOCKED_FLAG) != 0);
    }

}
