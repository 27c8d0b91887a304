package TelmeTec;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Zip entry information describes the file stored in the archive.
 */
public class ZipEntryInfo {
    /** Stored without compression. */
    public static final int COMPRESSION_STORED = 0;
    /** Default compression. */
    public static final int COMPRESSION_DEFLATED = 8;
    public static final int COMPRESSION_DEFLATED64 = 9;
    public static final int COMPRESSION_AES_VENDOR = 98;
    public static final int COMPRESSION_BZIP2 = 12;
    /** Used when entry is AES encrypted. */
    public static final int ENCRYPTION_AES = 99;

    // flags.
    /** Entry is encrypted. */
    public static final int FLAG_ENCRYPTED = 1;
    /**
     * The bit values follow the general-purpose flag field of the ZIP format.
     */
    public static final int FLAG_DEFLATE_OPTION_1 = (1 << 1);
    public static final int FLAG_DATA_DESCRIPTOR = (1 << 2);
    public static final int FLAG_UTF8_ALT = (1 << 4);
    /** Entry is encrypted with strong encryption. */
    public static final int FLAG_STRONG_ENCRYPTION = (1 << 5);
    /**
     * Entry name and comment are encoded in UTF-8 (bit 11).
     */
    public static final int FLAG_UTF8 = 1 << 11;

    /** Constant for this class. */
    public static final int NO_VALUE = -1;
    /**
     * Version-needed values: 0x0A is 10 and 0x14 is 20. The doc comments of the next two constants
     * are swapped relative to their use in getVersionNeeded.
     */
    public static final int VERSION_DEFLATE = 0x0A;
    /** Default version needed. */
    public static final int VERSION_ZIP64 = 0x14;
    /** Version needed when ZIP64 is used. */
    public static final int VERSION_AES = 0x2D;
    
    // AES constantes.
    /** AES strength code. */
    public static final int AES_STRENGTH_128 = 1;
    /** AES strength code. */
    public static final int AES_STRENGTH_192 = 2;
    /** AES strength code. */
    public static final int AES_STRENGTH_256 = 3;

    /** When entry is NOT encrypted with AES. */
    public static final int ENCRYPTION_NONE = 0;
    /** Keyed AES encryption. */
    public static final int ENCRYPTION_STANDARD = 1;
    /** AES encryption. */
    public static final int ENCRYPTION_STRONG = 2;
    
    /** Key mode: standard. */
    public static final int KEY_MODE_1 = 1;
    /** Key mode: strong. */
    public static final int KEY_MODE_2 = 2;

    /** Name of the file. */
    private String name;
    /** Password. */
    private String password = "";
    /** Password encoded. */
    private String encodedPassword = "";
    
    /** AES strength. */
    private int aesStrength = 0;
    /** General purpose flags. */
    private int generalFlags = 0;
    /** Entry encryption mode. */
    private int encryptionMode = 0;
    
    /** Compression method. */
    private int compressionMethod = COMPRESSION_DEFLATED;
    /** Compression level. */
    private int compressionLevel = 4;
    /** Disk number. */
    private int diskNumber = 0;
    /** CRC-32 value. */
    private long crc = -1;
    /** Compressed size. */
    private long compressedSize = -1;
    /** Uncompressed size. */
    private long uncompressedSize = -1;
    
    /** UTF8-flag. */
    private boolean utf8 = false;
    /** Encrypted. */
    private boolean encrypted = false;
    /** Ignored flag. */
    private boolean ignored = false;
    /** Tracks whether the entry has a data descriptor. */
    private boolean dataDescriptor = false;
    
    /** Last modified time. */
    private long lastModifiedMillis = 0;
    /** Dos time. */
    private int dosTime = 0;
    /** Start disk. */
    private int diskStart = NO_VALUE;
    
    /** Version needed. */
    private int versionNeeded = VERSION_ZIP64;
    /** Tracks when ZIP64 extra fields are used for this entry. */
    private boolean zip64 = false;

    /** Extra data. */
    private byte[] extra = new byte[0];
    /** Raw extra bytestream. */
    private byte[] rawExtra = null;
    /** The entry comment. */
    private String comment = "";
    /** External file attributes or -1 if unknown. */
    private int fileAttributes = (int) NO_VALUE;
    /** The offset of the entry in the ZIP file. */
    public long localHeaderOffset = -1;

    /** Aes version that was used. */
    private int aesVersion = 0;

    /**
     * Creates a new <code>ZipEntryInfo</code> instance.
     * @param name the name of the entry
     */
    public ZipEntryInfo(final String name) {
        this.name = name;
    }

    // ---------------------------------------------------------
    // --> Zip64.
    /**
     * Returns the zip64.
     * @return Returns the zip64.
     */
    public boolean isZip64() {
        return zip64;
    }

    /**
     * Tracks when ZIP64 extra fields are used for this entry.
     *
     * @param zip64
     *            The zip64 to set.
     */
    public void setZip64(final boolean zip64) {
        this.zip64 = zip64;
    }

    // ---------------------------------------------------------
    // --> Name.
    /**
     * Returns the name.
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name the given name.
     * @param name the name to set
     */
    public void setName(final String name) {
        this.name = name;
    }

    // ---------------------------------------------------------
    // -->  Method.
    /**
     * Compression method.
     * @return Returns the method.
     */
    public int getMethod() {
        return compressionMethod;
    }

    /**
     * Sets the compression method.
     *
     * @param method
     *            the method to set
     */
    public void setMethod(final int method) {
        this.compressionMethod = method;
    }
    
    // ---------------------------------------------------------
    // -->  Level.
    /**
     * Returns the level.
     * @return Returns the level.
     */
    public int getLevel() {
        return compressionLevel;
    }

    /**
     * Sets the compression level.
     * @param level the level to set.
     */
    public void setLevel(final int level) {
        this.compressionLevel = level;
    }

    /**
     * Used to resolve methods that need special treatment like AES.
     *
     * @return the method for compression algorithm that will actually be used when storing this entry.
     */
    public int getEffectiveMethod() {
        if (!isAes()) {
            return compressionMethod;
        }
        // AES entries report method 99 regardless of the stored compression method, which moves
        // into the AES extra field.
        return ENCRYPTION_AES;
    }

    // ---------------------------------------------------------
    // -->  CRC.
    /**
     * Returns the crc.
     * @return Returns the crc.
     */
    public long getCrc() {
        return crc;
    }

    /**
     * Sets the specified crc value.
     * @param crc the crc to set
     */
    public void setCrc(final long crc) {
        this.crc = crc;
    }

    // ---------------------------------------------------------
    // -->  Datadescriptor.
    /**
     * Returns the data descriptor.
     * @return Returns the data descriptor status.
     */
    public boolean isDataDescriptor() {
        return dataDescriptor;
    }

    /**
     * Tracks when entry has data descriptor.
     *
     * @param dataDescriptor
     *            the data descriptor value to set
     */
    public void setDataDescriptor(final boolean dataDescriptor) {
        this.dataDescriptor = dataDescriptor;
    }

    // ---------------------------------------------------------
    // -->  Compressedsize.
    /**
     * Returns the compressedSize.
     * @return Returns the compressedSize.
     */
    public long getCompressedSize() {
        return compressedSize;
    }

    /**
     * Sets the specified compressedSize value.
     *
     * @param compressedSize
     *            the compressedSize to set
     */
    public void setCompressedSize(final long compressedSize) {
        this.compressedSize = compressedSize;
    }

    // ---------------------------------------------------------
    // -->  Uncompressedsize.
    /**
     * Returns the uncompressedSize.
     * @return Returns the uncompressedSize.
     */
    public long getUncompressedSize() {
        return uncompressedSize;
    }

    /**
     * Sets the specified uncompressedSize value.
     *
     * @param uncompressedSize
     *            the uncompressedSize to set
     */
    public void setUncompressedSize(final long uncompressedSize) {
        this.uncompressedSize = uncompressedSize;
    }

    // ---------------------------------------------------------
    // -->  Encrypted.
    /**
     * Returns the encrypted.
     * @return Returns the encrypted.
     */
    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * Tracks when entry is encrypted.
     * @param encrypted the encrypted to set
     */
    public void setEncrypted(final boolean encrypted) {
        this.encrypted = encrypted;
    }

    // ---------------------------------------------------------
    // -->  AES.
    /**
     * Returns the true or false, depending on whether AES is set or not.
     * @return Returns the true or false, depending on whether AES is set or not.
     */
    public boolean isAes() {
        // Only the strong mode counts as AES here; keyed AES is reported by isAesKeyed.
        return encryptionMode == ENCRYPTION_STRONG;
    }

    /**
     * Returns the true or false depending on whether AES version 2 is set or not.
     *
     * @return true if AES version 2 is set
     */
    public boolean isAesVersion2() {
        return encryptionMode == ENCRYPTION_STRONG && aesVersion == 2;
    }

    /**
     * Checks for traditional encryption.
     *
     * @return true when entry is encrypted without AES
     */
    public boolean isTraditionalEncrypted() {
        return encrypted && encryptionMode == ENCRYPTION_NONE;
    }

    /**
     * Sets the particular encryption mode.
     * @param aes
     *            True sets the AES encryption method.
     */
    public void setAes(final boolean aes) {
        this.encryptionMode = aes ? ENCRYPTION_STRONG : ENCRYPTION_NONE;
    }

    /**
     * Returns the true if any AES encryption is used (AES or keyed AES).
     *
     * @return Returns the true.
     */
    public boolean isAnyAes() {
        return isAes() || isAesKeyed();
    }

    /**
     * Returns the true if entry has keyed AES.
     *
     * @return data about keyed AES
     */
    public boolean isAesKeyed() {
        // Keyed AES also needs a recognised strength code; an unknown code means it is not counted
        // as keyed AES.
        return encryptionMode == ENCRYPTION_STANDARD && (
          aesStrength == AES_STRENGTH_128 ||
          aesStrength == AES_STRENGTH_192 ||
          aesStrength == AES_STRENGTH_256);
    }

    /**
     * Enables AES and sets the strength if it is a known strength code.
     *
     * @param aesStrength
     *            the aesStrength to set
     */
    public void setAesStrength(final int aesStrength) {
        // The mode switches to strong even for an unknown strength code, which leaves the previous
        // strength in place.
        this.encryptionMode = ENCRYPTION_STRONG;
        if (aesStrength == AES_STRENGTH_128) {
            this.aesStrength = AES_STRENGTH_128;
        } else if (aesStrength == AES_STRENGTH_192) {
            this.aesStrength = AES_STRENGTH_192;
        } else if (aesStrength == AES_STRENGTH_256) {
            this.aesStrength = AES_STRENGTH_256;
        }
    }

    /**
     * Returns the aesStrength.
     * @return Returns the aesStrength.
     */
    public int getAesStrength() {
        return aesStrength;
    }

    /**
     * Sets the AES strength code only.
     * @param aesStrength
     *            the strength code to set
     */
    public void setAesStrengthCode(final int aesStrength) {
        this.aesStrength = aesStrength;
    }

    // ---------------------------------------------------------
    // -->  UTF8.
    /**
     * Returns the utf8.
     * @return Returns the utf8.
     */
    public boolean isUtf8() {
        return utf8;
    }

    /**
     * Sets the UTF8 flag.
     * @param utf8 the utf8 to set
     */
    public void setUtf8(final boolean utf8) {
        this.utf8 = utf8;
    }

    // ---------------------------------------------------------
    // -->  Extradata.
    /**
     * Returns the extra data, including the AES extra field added by {@link #appendAesExtra()}.
     * @return Returns the extra data.
     */
    public byte[] getExtra() {
        return extra;
    }

    /**
     * Sets the extra data for this zip file info.
     * @param extraData the extra data to set
     */
    public void setExtra(final byte[] extraData) {
        this.extra = extraData;
    }

    // ---------------------------------------------------------
    // -->  Rawextra.
    /**
     * Returns the raw extra bytestream.
     * @return the rawExtra
     */
    public byte[] getRawExtra() {
        return rawExtra;
    }

    /**
     * Sets the raw extra bytestream.
     * @param rawExtra
     *            the new raw extra data
     */
    public void setRawExtra(final byte[] rawExtra) {
        this.rawExtra = rawExtra;
    }

    // ---------------------------------------------------------
    // -->  Password.
    /**
     * Sets plain text password.
     * @param password
     *            the password to set
     */
    public void setPassword(final String password) {
        this.password = password;
    }

    /**
     * Sets the encoded password.
     * @param password
     *            the password to set
     */
    public void setEncodedPassword(final String password) {
        this.encodedPassword = password;
    }

    /**
     * Returns the password used for decoding.
     * @return the byte array
     * @throws CodecException
     *             in case of decoding problems
     */
    public byte[] decodePassword() throws CodecException {
        // An empty encoded password always yields an empty result, whatever the plain password
        // holds.
        if (encodedPassword.equals("")) {
            return new byte[0];
        }
        if (password.equals("")) {
            // Without a plain password the encoded value is decoded directly; otherwise the plain
            // password serves as the key.
            return Base64Util.decode(encodedPassword);
        }
        return Base64Util.decodeWithKey(encodedPassword, password);
    }

    // ---------------------------------------------------------
    // -->  Diskstart.
    /**
     * Current disk number (where disk starts).
     * @param i
     *            the new value
     */
    public void setDiskStart(final int i) {
        diskStart = i;
    }

    /**
     * Gets the current disk start.
     * @return the current disk start.
     */
    public int getDiskStart() {
        return diskStart;
    }

    // ---------------------------------------------------------
    // -->  Attributes.
    /**
     * @return the fileAttributes
     */
    public int getFileAttributes() {
        return fileAttributes;
    }

    /**
     * @param fileAttributes
     *            the fileAttributes to set
     */
    public void setFileAttributes(final int fileAttributes) {
        this.fileAttributes = fileAttributes;
    }

    // ---------------------------------------------------------
    // -->  Localheaderoffset.
    /**
     * Returns the localHeaderOffset.
     * @return Returns the localHeaderOffset.
     */
    public long getLocalHeaderOffset() {
        return localHeaderOffset;
    }

    /**
     * Setter for offset of entry start; enables ZIP64 for large offsets.
     * @param localHeaderOffset
     *            the localHeaderOffset to set
     */
    public void setLocalHeaderOffset(final long localHeaderOffset) {
        this.localHeaderOffset = localHeaderOffset;
        // Offsets from 0xFFFFFFFF upward do not fit the 32-bit field, whose maximum value is
        // reserved as the ZIP64 marker.
        if (this.localHeaderOffset > 0xFFFFFFFeL) {
            setZip64(true);
        }
    }

    // ---------------------------------------------------------
    // -->  Generalflags.
    /**
     * Returns the generalFlags.
     * @return Returns the generalFlags.
     */
    public int getGeneralFlags() {
        return generalFlags;
    }

    /**
     * Sets the entire flag field.
     * @param generalFlags
     *            the generalFlags to set
     */
    public void setGeneralFlags(final int generalFlags) {
        this.generalFlags = generalFlags;
    }

    /**
     * Adds a general flag.
     * @param iFlag
     *            flag to set.
     */
    public void addGeneralFlag(final int iFlag) {
        generalFlags |= iFlag;
    }

    // ---------------------------------------------------------
    // -->  Ignored.
    /**
     * Gets the ignored.
     * @return the ignored.
     */
    public boolean isIgnored() {
        return ignored;
    }

    /**
     * sets the ignored.
     * @param ignored
     *            the value to set
     */
    public void setIgnored(final boolean ignored) {
        this.ignored = ignored;
    }

    // ---------------------------------------------------------
    // -->  Comment.
    /**
     * Gets the comment.
     * @return the comment.
     */
    public String getComment() {
        return comment;
    }

    /**
     * Sets the comment.
     * @param comment
     *            the string to set
     */
    public void setComment(final String comment) {
        this.comment = comment;
    }

    // ---------------------------------------------------------
    // -->  Versionneeded.
    /**
     * Gets the versionNeeded.
     * @return the versionNeeded.
     */
    public int getVersionNeeded() {
        // ZIP64 entries always report 0x2D (45), overriding any set version.
        if (zip64) {
            return VERSION_AES;
        }
        return versionNeeded;
    }

    /**
     * Sets the versionNeeded.
     * @param versionNeeded
     *            the versionNeeded to set
     */
    public void setVersionNeeded(final int versionNeeded) {
        this.versionNeeded = versionNeeded;
    }

    // ---------------------------------------------------------
    // -->  Disknumber.
    /**
     * Gets the diskNumber.
     *
     * @return int
     */
    public int getDiskNumber() {
        return diskNumber;
    }
    /**
     * Sets the diskNumber.
     *
     * @param number
     *            The diskNumber to set
     */
    public void setDiskNumber(final int number) {
        diskNumber = number;
    }

    // ---------------------------------------------------------
    // --> Aesversn.
    /**
     * Parses the AES extra field.
     *
     * @param data
     *      the data to read.
     * @throws IOException if there is a problem reading the data.
     */
    public void parseAesExtra(final byte[] data) throws IOException {
        // The payload must be exactly 7 bytes: version (2), vendor (2), strength (1), method (2).
        if (data.length != 7) {
          throw new IOException("AES: Unrecognized format for extra data.");
        }
        this.aesVersion = ByteUtils.readUInt16(data, 0);
        if (this.aesVersion != 1 && this.aesVersion != 2) {
            throw new IOException("AES: Unknown specification. [" + this.aesVersion + "]");
        }
        // The vendor bytes are read but not checked.
        ByteUtils.readUInt16(data, 2);
        // The strength byte is stored as is and not checked against the known codes.
        this.aesStrength = data[4]; // Strength.
        setMethod(ByteUtils.readUInt16(data, 5));
    }
    /**
     * Parses the central directory extra field.
     * @param data
     *      bytes to parse
     * @throws IOException if there is a problem reading the data.
     */
    public void parseCentralExtra(final byte[] data) throws IOException {
        int aesVersionCentral = ByteUtils.readUInt16(data, 0);
        int cSig = ByteUtils.readUInt16(data, 2);
        ByteUtils.readUInt16(data, 4);
        ByteUtils.readUInt16(data, 6);
        // Only version 2 changes the mode; the three accepted signatures, 0x660E to 0x6610, map in
        // order to strengths 128, 192 and 256.
        if (aesVersionCentral == 2) {
            this.encryptionMode = ENCRYPTION_STANDARD;
            int expectedSignature = 0x660E;
            if (cSig == expectedSignature) {
                this.aesStrength = AES_STRENGTH_128;
            } else if (cSig == expectedSignature + 1) {
                this.aesStrength = AES_STRENGTH_192;
            } else if (cSig == expectedSignature + 2) {
                this.aesStrength = AES_STRENGTH_256;
            }
        }
    }
    /**
     * Adds the AES-extra field.
     * @throws IOException if writing fails.
     */
    public void appendAesExtra() throws IOException {
        // Eleven bytes: a 4-byte header (ID in little-endian, then data size 7) and the 7-byte
        // payload that parseAesExtra expects.
        byte[] aesExtra = new byte[11];
        // Bytes 0 to 1 form the ID 0x9901 (-103 is 0x99), and bytes 2 to 3 the payload size 7,
        // both little-endian.
        aesExtra[0] = 1;
        aesExtra[1] = -103;
        aesExtra[2] = 7;
        aesExtra[3] = 0;
        // The payload starts with version 2 (little-endian) and the vendor bytes 'A' 'E'.
        aesExtra[4] = 2;
        aesExtra[5] = 0;
        aesExtra[6] = 65;
        aesExtra[7] = 69;
        aesExtra[8] = (byte) this.aesStrength;
        // The method is written little-endian in two bytes.
        aesExtra[9] = (byte) (this.compressionMethod & 0xFF);
        aesExtra[10] = (byte) (this.compressionMethod >> 8 & 0xFF);
        byte[] merged = new byte[this.extra.length + 11];
        System.arraycopy(this.extra, 0, merged, 0, this.extra.length);
        System.arraycopy(aesExtra, 0, merged, this.extra.length, 11);
        this.extra = merged;
    }

    // ---------------------------------------------------------
    // -->  Tijdsgegevens.
    /**
     * Returns the time as an MS-DOS time.
     * @return The time in MS-DOS form.
     */
    public int getDosTime() {
        // An explicitly set DOS time takes precedence over the millisecond time.
        if (dosTime != 0) {
            return dosTime;
        }
        Date d = new Date(lastModifiedMillis);
        Calendar cal = new GregorianCalendar();
        cal.setTime(d);
        // DOS dates count years from 1980, so earlier times collapse to 0.
        if (cal.get(Calendar.YEAR) < 1980) {
          return 0;
        }
        // The layout is year-1980 in 7 bits, month (1 to 12) in 4, day in 5, hour in 5, minute in
        // 6 and seconds/2 in 5. For example, 2020-03-15 10:30:20 becomes 40<<25 | 3<<21 | 15<<16 |
        // 10<<11 | 30<<5 | 10.
        return (cal.get(Calendar.YEAR) - 1980 & 0x7F) << 25
            | cal.get(Calendar.MONTH) + 1 << 21
            | cal.get(Calendar.DATE) << 16
            | cal.get(Calendar.HOUR_OF_DAY) << 11
            | cal.get(Calendar.MINUTE) << 5
            | cal.get(Calendar.SECOND) >> 1;
    }
    /**
     * Sets the entry modification time to the current time.
     */
    public void setLastModifiedNow() {
        // Clearing dosTime makes getDosTime derive the value from the new millis.
        this.dosTime = 0;
        this.lastModifiedMillis = new Date().getTime();
    }
    /**
     * Sets the entry modification time - standard Unix time.
     * @param lastModifiedMillis
            new modification time
     */
    public void setLastModified(final long lastModifiedMillis) {
        this.dosTime = 0;
        this.lastModifiedMillis = lastModifiedMillis;
    }
    /**
     * Sets the entry modification time in MS DOS format
     * @param dosTime
            new modification time
     */
    public void setDosTime(final int dosTime) {
        this.dosTime = dosTime;
    }
    /**
     * Gets the last modified time.
     * @return modification time
     * @see #getDosTime()
     */
    public long getLastModified() {
        // A dosTime of 0 counts as unset, so the stored millis are returned instead.
        if (dosTime != 0) {
            return dosTimeToMillis(dosTime);
        }
        return lastModifiedMillis;
    }
    /**
     * Converts DOS time to java's time.
     *
     * @param mY
     *            the value in DOS format
     * @return the number of milliseconds from midnight, January 1, 1970 UTC,
     *         represented by the argument as a {@link Date}
     */
    public long dosTimeToMillis(final int mY) {
        // The seconds field holds seconds/2, so odd seconds lost on encoding come back even.
        int secs = (mY & 0x1F) * 2;
        int mins = (mY >>> 5) & 0x3F;
        int hours = (mY >>> 11) & 0x1F;
        int day = (mY >>> 16) & 0x1F;
        int month = (mY >>> 21) & 0xF;
        // Calendar months are zero-based while DOS months start at 1.
        month--;
        int year = ((mY >>> 25) & 0x7F) + 1980;
        // The result is interpreted in the default time zone, as the GregorianCalendar constructor
        // uses it.
        return new GregorianCalendar(year, month, day, hours, mins, secs).getTime().getTime();
    }
}
