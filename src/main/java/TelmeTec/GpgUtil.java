package TelmeTec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

class GpgUtil {
  private static char separatorChar = File.separatorChar;
  private static final PatternMatcher userIdPattern = new PatternMatcher("^([^\\(\\)<>]{1,})(\\s+\\([^\\(\\)]+\\))?(\\s+<[^<>@]+@[^<>@]+>)?$");
  private static TextBuffer2 versionString = new TextBuffer2();
  private static TextBuffer2 symmetricPreferences = new TextBuffer2();
  private static TextBuffer2 hashPreferences = new TextBuffer2();
  private static TextBuffer2 compressionPreferences = new TextBuffer2();
  private static boolean fipsMode = false;
  public static int shortKeyIdBytes = 4;
  // Lookup table for the OpenPGP CRC-24 checksum.
  public static int[] crc24Table = new int[]{0, 8801531, 9098509, 825846, 9692897, 1419802, 1651692, 10452759, 10584377, 2608578, 2839604, 11344079, 3303384, 11807523, 12104405, 4128302, 12930697, 4391538, 5217156, 13227903, 5679208, 13690003, 14450021, 5910942, 6606768, 14844747, 15604413, 6837830, 16197969, 7431594, 8256604, 16494759, 840169, 9084178, 8783076, 18463, 10434312, 1670131, 1434117, 9678590, 11358416, 2825259, 2590173, 10602790, 4109873, 12122826, 11821884, 3289031, 13213536, 5231515, 4409965, 12912278, 5929345, 14431610, 13675660, 5693559, 6823513, 15618722, 14863188, 6588335, 16513208, 8238147, 7417269, 16212302, 1680338, 10481449, 9664223, 1391140, 9061683, 788936, 36926, 8838341, 12067563, 4091408, 3340262, 11844381, 2868234, 11372785, 10555655, 2579964, 14478683, 5939616, 5650518, 13661357, 5180346, 13190977, 12967607, 4428364, 8219746, 16457881, 16234863, 7468436, 15633027, 6866552, 6578062, 14816117, 1405499, 9649856, 10463030, 1698765, 8819930, 55329, 803287, 9047340, 11858690, 3325945, 4072975, 12086004, 2561507, 10574104, 11387118, 2853909, 13647026, 5664841, 5958079, 14460228, 4446803, 12949160, 13176670, 5194661, 7454091, 16249200, 16476294, 8201341, 14834538, 6559633, 6852199, 15647388, 3360676, 11864927, 12161705, 4185682, 10527045, 2551230, 2782280, 11286707, 9619101, 1346150, 1577872, 10379115, 73852, 8875143, 9172337, 899466, 16124205, 7357910, 8182816, 16421083, 6680524, 14918455, 15678145, 6911546, 5736468, 13747439, 14507289, 5968354, 12873461, 4334094, 5159928, 13170435, 4167245, 12180150, 11879232, 3346363, 11301036, 2767959, 2532769, 10545498, 10360692, 1596303, 1360505, 9604738, 913813, 9157998, 8856728, 92259, 16439492, 8164415, 7343561, 16138546, 6897189, 15692510, 14936872, 6662099, 5986813, 14488838, 13733104, 5750795, 13156124, 5174247, 4352529, 12855018, 2810998, 11315341, 10498427, 2522496, 12124823, 4148844, 3397530, 11901793, 9135439, 862644, 110658, 8912057, 1606574, 10407765, 9590435, 1317464, 15706879, 6940164, 6651890, 14889737, 8145950, 16384229, 16161043, 7394792, 5123014, 13133629, 12910283, 4370992, 14535975, 5997020, 5707818, 13718737, 2504095, 10516836, 11329682, 2796649, 11916158, 3383173, 4130419, 12143240, 8893606, 129117, 876971, 9121104, 1331783, 9576124, 10389322, 1625009, 14908182, 6633453, 6925851, 15721184, 7380471, 16175372, 16402682, 8127489, 4389423, 12891860, 13119266, 5137369, 13704398, 5722165, 6015427, 14517560};

  public static String getVersionString() {
    if (versionString.length() <= 0) {
      versionString.setText("IPWorks! OpenPGP v9.0");
    }

    return versionString.getText();
  }

  public static void setVersionString(String version) {
    versionString.setText(version);
  }

  public static byte[] getSymmetricPreferences() {
    if (symmetricPreferences.length() <= 0) {
      symmetricPreferences.setBytes(HashAlgorithms.defaultCiphers, 8);
    }

    return symmetricPreferences.getBytes();
  }

  public static int getSymmetricPreferencesLength() {
    getSymmetricPreferences();
    return symmetricPreferences.length();
  }

  public static void setSymmetricPreferences(byte[] preferences, int length) {
    symmetricPreferences.setBytes(preferences, length);
  }

  public static byte[] getHashPreferences() {
    if (hashPreferences.length() <= 0) {
      hashPreferences.setBytes(HashAlgorithms.defaultHashes, 7);
    }

    return hashPreferences.getBytes();
  }

  public static int getHashPreferencesLength() {
    getHashPreferences();
    return hashPreferences.length();
  }

  public static void setHashPreferences(byte[] preferences, int length) {
    hashPreferences.setBytes(preferences, length);
  }

  public static byte[] getCompressionPreferences() {
    if (compressionPreferences.length() <= 0) {
      compressionPreferences.setBytes(HashAlgorithms.defaultCompression, 4);
    }

    return compressionPreferences.getBytes();
  }

  public static int getCompressionPreferencesLength() {
    getCompressionPreferences();
    return compressionPreferences.length();
  }

  public static void setCompressionPreferences(byte[] preferences, int length) {
    compressionPreferences.setBytes(preferences, length);
  }

  public static boolean isFipsMode() {
    return fipsMode;
  }

  public static void setFipsMode(boolean enabled) {
    fipsMode = enabled;
  }

  // Keeps only the last shortKeyIdBytes * 2 characters of the buffer.
  public static void trimToShortKeyId(TextBuffer2 keyId) {
    int keepLength = shortKeyIdBytes * 2;
    if (keyId.length() > keepLength) {
      keyId.removeLeading(keyId.length() - keepLength);
    }

  }

  public static int daysToSeconds(int days) {
    return days * 86400;
  }

  // Rounds up to whole days.
  public static int secondsToDays(int seconds) {
    return seconds / 86400 + (seconds % 86400 != 0 ? 1 : 0);
  }

  public static void hashBlock(Digest digest, byte[] data, int length) throws CryptoException3 {
    hashBlockRange(digest, data, 0, length);
  }

  public static void hashBlockRange(Digest digest, byte[] data, int start, int end) throws CryptoException3 {
    if (digest != null && data != null && end > start) {
      byte[] output = new byte[end - start];
      digest.transformBlock(data, start, end - start, output, 0);
    }
  }

  public static void hashFinalBlock(Digest digest, byte[] data, int length) throws CryptoException3 {
    if (digest == null) {
    } else {
      if (data == null) {
        data = CipherSettings.EMPTY_BYTES;
        length = 0;
      }

      digest.transformFinalBlock(data, 0, length);
    }
  }

  public static void appendHashValue(Digest digest, TextBuffer2 output) {
    output.append(CryptoUtil.digestBytes(digest));
  }

  public static Digest createHash(int algorithm) {
    if (fipsMode && algorithm != 2 && algorithm != 8 && algorithm != 9 && algorithm != 10 && algorithm != 11) {
      TextBuffer2 message = new TextBuffer2();
      message.setText(getHashName(algorithm));
      message.append(" is not a FIPS compliant algorithm.");
      throw new CertException(126, message.getText());
    } else {
      try {
        return CryptoUtil.createDigest(getHashName(algorithm));
      } catch (CryptoException3 exception) {
        throw new CertException(exception);
      }
    }
  }

  public static Digest cloneHash(Digest digest) {
    try {
      if(digest instanceof DigestBase) {
        return (Digest)((DigestBase)digest).clone();
      } else {
        throw new CertException(126, "Cannot create hash algorithm.");
      }
    } catch (Exception exception) {
      throw new CertException(exception);
    }
  }

  public static boolean verifySignature(Object publicKey, byte[] rPart, int rLength, byte[] sPart, int sLength, byte[] hash, int hashLength, String hashAlgorithm) {
    TextBuffer2 signature = new TextBuffer2();
    signature.appendBytes(rPart, rLength);
    signature.appendBytes(sPart, sLength);
    if (publicKey instanceof ElGamalSignature) {
      throw new CertException(134, "Could not create asymmetric algorithm: \"ElGamal\" signature not supported.");
    } else {
      if (publicKey instanceof DsaKey) {
        DsaKey dsaKey = (DsaKey) publicKey;
        if (dsaKey.qBytes.length > hashLength) {
          throw new CertException(120, "Incorrect hash size for DSA.  Requires a " + dsaKey.qBytes.length * 8 + " bit or larger hash.");
        }

        if (dsaKey.qBytes.length < hashLength) {
          hashLength = dsaKey.qBytes.length;
          hash = ByteConverter.subArray(hash, 0, hashLength);
        }

        // Left-pad r and s with zeros to the hash length.
        signature.clear();
        while (rLength + signature.length() < hashLength) {
          signature.append('\u0000');
        }

        signature.appendBytes(rPart, rLength);

        while (sLength + signature.length() < hashLength * 2) {
          signature.append('\u0000');
        }

        signature.appendBytes(sPart, sLength);
      }

      return CryptoUtil.verifyPrehashed(publicKey, signature.getBytes(), hash, hashAlgorithm);
    }
  }

  public static void signHash(Object privateKey, byte[] hash, int hashLength, String hashAlgorithm, TextBuffer2 signature) throws CryptoException3 {
    int truncatedLength;
    if (privateKey instanceof ElGamalSignature) {
      throw new CertException(134, "Could not create asymmetric algorithm: \"ElGamal\" signature not supported.");
    } else {
      if (privateKey instanceof DsaKey) {
        DsaKey dsaKey = (DsaKey) privateKey;
        if (dsaKey.qBytes.length > hashLength) {
          TextBuffer2 message = new TextBuffer2();
          message.setText("Incorrect hash size for DSA.  Requires a ");
          message.appendInt(dsaKey.qBytes.length * 8);
          message.append(" bit or larger hash.");
          throw new CertException(120, message.getText());
        }

        if (dsaKey.qBytes.length < hashLength) {
          hash = ByteConverter.subArray(hash, 0, dsaKey.qBytes.length);
          truncatedLength = dsaKey.qBytes.length;
        }
      }

      signature.append(CryptoUtil.sign(privateKey, hash, hashAlgorithm));
    }
  }

  // For DSA keys, picks a hash of at least minimumBits, preferring the given one.
  public static byte selectHashAlgorithm(String publicKeyAlgorithm, int minimumBits, byte preferredHash) {
    byte algorithm;
    try {
      algorithm = parsePublicKeyAlgorithm(publicKeyAlgorithm);
    } catch (CertException exception) {
      algorithm = 1;
    }

    if (algorithm == 17) {
      if (getDigestLength(preferredHash) >= minimumBits) {
        return preferredHash;
      } else if (getDigestLength(2) >= minimumBits) {
        return 2;
      } else if (getDigestLength(11) >= minimumBits) {
        return 11;
      } else if (getDigestLength(8) >= minimumBits) {
        return 8;
      } else if (getDigestLength(9) >= minimumBits) {
        return 9;
      } else {
        return getDigestLength(10) >= minimumBits ? 10 : preferredHash;
      }
    } else {
      return preferredHash;
    }
  }

  public static SymmetricCipher createSymmetricCipher(int algorithm) {
    if (fipsMode && algorithm != 7 && algorithm != 8 && algorithm != 9 && algorithm != 2) {
      TextBuffer2 message = new TextBuffer2();
      message.setText(getSymmetricName(algorithm));
      message.append(" is not a FIPS compliant algorithm.");
      throw new CertException(125, message.getText());
    } else {
      try {
        SymmetricCipher cipher = CryptoUtil.createCipher(getSymmetricName(algorithm));
        CryptoUtil.setKeyBits(cipher, getKeySizeForAlgorithm(algorithm));
        return cipher;
      } catch (CryptoException3 exception) {
        throw new CertException(exception);
      }
    }
  }

  public static void setCipherMode(SymmetricCipher cipher, int value) {
    CryptoUtil.setMode(cipher, value);
  }

  public static void setCipherPadding(SymmetricCipher cipher, int value) {
    CryptoUtil.setPadding(cipher, value);
  }

  public static void setCipherKey(SymmetricCipher cipher, byte[] data, int length) throws CryptoException3 {
    CryptoUtil.setKey(cipher, data);
  }

  public static void setCipherIv(SymmetricCipher cipher, byte[] data, int length) throws CryptoException3 {
    CryptoUtil.setIv(cipher, data);
  }

  public static int getCipherBlockSize(SymmetricCipher cipher) throws CryptoException3 {
    return CryptoUtil.getBlockBits(cipher) / 8;
  }

  public static Object generateKeyPair(int algorithm, int keySize) throws CryptoException3 {
    Object keyPair = null;
    if (algorithm != 1 && algorithm != 2 && algorithm != 3) {
      if (algorithm == 17) {
        DsaKeyPairGenerator dsaGenerator = (DsaKeyPairGenerator) CryptoUtil.createKeyPairGenerator("DSA");
        dsaGenerator.setKeySize(keySize);
        keyPair = dsaGenerator.generateKey(true);
      } else {
        if (algorithm != 16) {
          TextBuffer2 message = new TextBuffer2();
          message.setText("Unsupported public key algorithm: ");
          message.appendInt(algorithm);
          message.append(".");
          throw new CertException(109, message.getText());
        }

        if (fipsMode) {
          throw new CertException(109, "ElGamal is not a FIPS compliant algorithm.");
        }

        ElGamalKeyPairGenerator elGamalGenerator = (ElGamalKeyPairGenerator) CryptoUtil.createKeyPairGenerator("ElGamal");
        elGamalGenerator.setKeySize(keySize);
        keyPair = elGamalGenerator.generateKey(true);
      }
    } else {
      RsaKeyPairGenerator rsaGenerator = (RsaKeyPairGenerator) CryptoUtil.createKeyPairGenerator("RSA");
      rsaGenerator.setKeySize(keySize);
      keyPair = rsaGenerator.generateKey(true);
    }

    return keyPair;
  }

  public static byte[] bigIntegerToBytes(BigInteger value) {
    return CryptoUtil.toUnsignedBytes(value);
  }

  public static void appendRandomBytes(TextBuffer2 output, int count) {
    output.append(CryptoUtil.randomBytes(count));
  }

  public static long currentTimeMillis() {
    return fromPgpDate(PgpDate.now());
  }

  // Appends the 16-bit sum of the data bytes, high byte first.
  public static void appendChecksum(byte[] data, int length, TextBuffer2 output) {
    int sum = 0;

    for (int index = 0; data != null && index < length; ++index) {
      sum = (sum + (data[index] & 255)) % 65536;
    }

    output.append((byte)((sum & 0xff00) >> 8));
    output.append((byte)(sum & 255));
  }

  public static boolean isValidUserId(String userId) {
    return userIdPattern.matches(userId);
  }

  private static PgpDate toPgpDate(long millis) {
    return new PgpDate(new Date(millis));
  }

  private static long fromPgpDate(PgpDate date) {
    return date.getDate().getTime();
  }

  public static int lengthOf(byte[] data) {
    return data == null ? 0 : data.length;
  }

  public static boolean isOneOctetLength(byte value) {
    return (value & 128) == 0;
  }

  public static int getNewPacketTag(byte header) {
    return isBitSet(header, 6) ? header & 63 : (header & 60) >> 2;
  }

  public static boolean isBitSet(byte value, int bit) {
    return (value & 1 << bit) != 0;
  }

  public static boolean isEmptyOrDirectory(String path, String fileName, String extension) {
    return isNullOrEmpty(path) ? true : isDirectory2(path);
  }

  public static void appendPathOrDirectory(String path, String fileName, TextBuffer2 output) {
    if (isNullOrEmpty(path)) {
      output.setText(fileName);
    } else if (isDirectory2(path)) {
      if (isAbsolutePath(fileName)) {
        output.setText(fileName);
      } else {
        appendPathJoin(path, fileName, output);
      }
    } else {
      output.setText(path);
    }
  }

  public static boolean isAbsolutePath(String path) {
    TextBuffer2 buffer = new TextBuffer2();
    buffer.setText(path);
    if (buffer.length() == 0) {
      return false;
    } else if (!buffer.startsWith("\\") && !buffer.startsWith("/")) {
      return buffer.indexOf(':') == 1 ? true : false;
    } else {
      return true;
    }
  }

  public static boolean isDirectory2(String path) {
    return (new File(path)).isDirectory();
  }

  public static boolean fileExists(String path) {
    return (new File(path)).exists();
  }

  public static void appendTrailingSeparator(String path, TextBuffer2 output) {
    output.setText(path);
    if (output.length() == 0) {
    } else if (!output.endsWith("\\") && !output.endsWith("/")) {
      output.append(separatorChar);
    }
  }

  public static void appendFileName(String path, TextBuffer2 output) {
    output.setText((new File(path)).getName());
  }

  public static void readFileInto(String path, TextBuffer2 output) throws CertException {
    byte[] buffer = new byte[4096];
    FileInputStream stream = null;

    int read;
    try {
      stream = new FileInputStream(path);

      while ((read = stream.read(buffer)) > 0) {
        output.appendBytes(buffer, read);
      }
    } catch (IOException exception) {
      throw new CertException(115, "Read key file error: " + CertException.describe(exception));
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException ignored) {
        }
      }

    }

  }

  public static int stringLength(String value) {
    if (isNullOrEmpty(value)) {
      return 0;
    }
    return value.length();
  }

  public static void appendPathJoin(String directory, String fileName, TextBuffer2 output) {
    output.clear();
    appendTrailingSeparator(directory, output);
    output.append(fileName);
  }

  public static void trimLineEndings(TextBuffer2 buffer) {
    while (buffer.startsWith("\r") || buffer.startsWith("\n")) {
      buffer.removeLeading(1);
    }

    while (buffer.endsWith("\r") || buffer.endsWith("\n")) {
      buffer.keepRange(0, buffer.length() - 1);
    }

  }

  // Converts bare LF line endings to CRLF.
  public static void appendCrLf(byte[] data, int length, TextBuffer2 output) {
    for(int i = 0; i < length; ++i) {
      char current = (char)data[i];
      if (current == '\n') {
        if (i == 0) {
          output.append('\r');
        } else {
          char previous = (char)data[i - 1];
          if (previous != '\r') {
            output.append('\r');
          }
        }
      }

      output.append(current);
    }
  }

  public static void appendArmorText(TextBuffer2 source, TextBuffer2 output) {
    byte[] data = source.getBytes();
    int length = source.length();
    boolean flushRemainder = true;
    TextBuffer2 carry = null;
    appendTrimmedLines(data, length, flushRemainder, output, carry);
  }

  // Strips trailing spaces and tabs from each line; an unterminated last line is
  // either written out trimmed or kept in carry for the next call.
  public static void appendTrimmedLines(byte[] data, int length, boolean flushRemainder, TextBuffer2 output, TextBuffer2 carry) {
    int lineStart = 0;
    int lineEnd = 0;
    if (carry != null && carry.length() > 0) {
      byte[] pending = new byte[length];
      System.arraycopy(data, 0, pending, 0, length);
      length += carry.length();
      data = new byte[length];
      System.arraycopy(carry.getBytes(), 0, data, 0, carry.length());
      System.arraycopy(pending, 0, data, carry.length(), pending.length);
    }

    for (int index = 0; index < length; ++index) {
      char current = (char) data[index];
      if (current != '\r' && current != '\n') {
        if (current != ' ' && current != '\t') {
          lineEnd = index + 1;
        }
      } else {
        if (lineEnd > lineStart) {
          byte[] line = new byte[lineEnd - lineStart];
          System.arraycopy(data, lineStart, line, 0, line.length);
          output.append(line);
        }

        output.append(current);
        lineStart = index + 1;
      }
    }

    if (lineStart < length) {
      byte[] remainder = new byte[length - lineStart];
      System.arraycopy(data, lineStart, remainder, 0, remainder.length);
      if (flushRemainder) {
        int end;
        for (end = remainder.length - 1; end >= 0 && (remainder[end] == 32 || remainder[end] == 9); --end) {
        }

        output.appendBytes(remainder, end + 1);
      } else if (carry != null) {
        carry.setBytes(remainder);
      }
    } else if (carry != null) {
      carry.clear();
    }

  }

  public static boolean isNullOrEmpty(String value) {
    return value == null || value.length() <= 0;
  }

  public static String getArmorErrorMessage(int code) {
    switch(code) {
      case 101:
        return "Cannot decode ASCII Armor data.";
      case 102:
        return "Unknown ASCII Armor data type.";
      case 103:
        return "Checksum failed.";
      case 104:
        return "Unknown ASCII Armor header.";
      case 105:
        return "Cannot decode PGP Packet.";
      case 106:
        return "Cannot encode PGP Packet.";
      case 107:
        return "Unknown PGP Packet tag.";
      case 108:
      case 109:
      case 110:
      case 115:
      case 116:
      case 117:
      case 118:
      case 119:
      case 124:
      case 125:
      case 126:
      case 127:
      case 132:
      case 133:
      case 134:
      case 135:
      case 136:
      case 137:
      case 138:
      case 139:
      case 140:
      default:
        return "";
      case 111:
        return "Internal error.";
      case 112:
        return "Feature not supported.";
      case 113:
        return "Secret data was not encrypted.";
      case 114:
        return "Cannot find the key.";
      case 120:
        return "Cannot create signature.";
      case 121:
        return "Invalid UserId.";
      case 122:
        return "Invalid passphrase.";
      case 123:
        return "Data encryption failed.";
      case 128:
        return "Invalid key usage.";
      case 129:
        return "Component is busy.";
      case 130:
        return "Cannot decrypt data.";
      case 131:
        return "Data is not compressed.";
      case 141:
        return "No input data.";
    }
  }

  public static void appendTimestampBytes(TextBuffer2 output, long value, int size) {
    byte[] bytes = new byte[size];
    ByteConverter.writeBigEndian(value, bytes, 0, size);
    output.append(bytes);
  }

  public static int checksum16(byte[] data, int offset, int length) {
    return ByteConverter.checksum16(data, offset, length);
  }

  public static void appendEncodedRange(TextBuffer2 output, byte[] data, int offset, int length) {
    output.append(ByteConverter.fromUtf8(data, offset, length));
  }

  public static void appendParsedString(TextBuffer2 output, String value) {
    output.append(ByteConverter.toUtf8(value));
  }

  public static void appendRadix64(byte[] data, int length, TextBuffer2 output) {
    output.append(ByteConverter.toText(ByteConverter.encode(8, data, true)));
  }

  public static void appendDecodedRadix64(String value, TextBuffer2 output) {
    output.append(ByteConverter.decode(8, ByteConverter.toBytes(value)));
  }

  // Appends the first length bytes as upper-case hex digits.
  public static void formatHex(byte[] data, int length, TextBuffer2 output) {
    for (int index = 0; data != null && index < length && index < data.length; ++index) {
      output.append("0123456789ABCDEF".charAt((data[index] >> 4) & 15));
      output.append("0123456789ABCDEF".charAt(data[index] & 15));
    }
  }

  public static String getSignatureTypeName(int type) {
    switch(type) {
      case 0:
        return "Signature of a binary document";
      case 1:
        return "Signature of a canonical text document";
      case 2:
        return "Standalone signature";
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 20:
      case 21:
      case 22:
      case 23:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
      case 60:
      case 61:
      case 62:
      case 63:
      case 65:
      case 66:
      case 67:
      case 68:
      case 69:
      case 70:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
      case 76:
      case 77:
      case 78:
      case 79:
      default:
        return "Unsupported Signature Type!!!";
      case 16:
        return "Generic certification of a User ID and Public-Key packet";
      case 17:
        return "Persona certification of a User ID and Public-Key packet";
      case 18:
        return "Casual certification of a User ID and Public-Key packet";
      case 19:
        return "Positive certification of a User ID and Public-Key packet";
      case 24:
        return "Subkey Binding Signature";
      case 25:
        return "Primary Key Binding Signature";
      case 31:
        return "Signature directly on a key";
      case 32:
        return "Key revocation signature";
      case 40:
        return "Subkey revocation signature";
      case 48:
        return "Certification revocation signature";
      case 64:
        return "Timestamp signature";
      case 80:
        return "Third-Party Confirmation signature";
    }
  }

  public static String getPacketTypeName(int tag) {
    switch(tag) {
      case 1:
        return "Public-Key Encrypted Session Key Packet";
      case 2:
        return "Signature Packet";
      case 3:
        return "Symmetric-Key Encrypted Session Key Packet";
      case 4:
        return "One-Pass Signature Packet";
      case 5:
        return "Secret-Key Packet";
      case 6:
        return "Public-Key Packet";
      case 7:
        return "Secret-Subkey Packet";
      case 8:
        return "Compressed Data Packet";
      case 9:
        return "Symmetrically Encrypted Data Packet";
      case 10:
        return "Marker Packet (Obsolete Literal Packet)";
      case 11:
        return "Literal Data Packet";
      case 12:
        return "Trust Packet";
      case 13:
        return "User ID Packet";
      case 14:
        return "Public-Subkey Packet";
      case 15:
      case 16:
      default:
        return "UNKNOWN Packet!!!";
      case 17:
        return "User Attribute Packet";
      case 18:
        return "Symmetrically Encrypted Integrity Protected Data Packet";
      case 19:
        return "Modification Detection Code Packet";
    }
  }

  public static String getSubpacketTypeName(int type) {
    switch(type) {
      case 0:
      case 1:
      case 8:
      case 13:
      case 14:
      case 15:
      case 17:
      case 18:
      case 19:
      default:
        return "UNKNOWN Subpacket!!!";
      case 2:
        return "Signature Creation Time";
      case 3:
        return "Signature Expiration Time";
      case 4:
        return "Exportable Certification";
      case 5:
        return "Trust Signature";
      case 6:
        return "Regular Expression";
      case 7:
        return "Revocable";
      case 9:
        return "Key Expiration Time";
      case 10:
        return "Placeholder for backward compatibility";
      case 11:
        return "Preferred Symmetric Algorithms";
      case 12:
        return "Revocation Key";
      case 16:
        return "Issuer";
      case 20:
        return "Notation Data";
      case 21:
        return "Preferred Hash Algorithms";
      case 22:
        return "Preferred Compression Algorithms";
      case 23:
        return "Key Server Preferences";
      case 24:
        return "Preferred Key Server";
      case 25:
        return "Primary User ID";
      case 26:
        return "Policy URI";
      case 27:
        return "Key Flags";
      case 28:
        return "Signer's User ID";
      case 29:
        return "Reason for Revocation";
      case 30:
        return "Features";
      case 31:
        return "Signature Target";
      case 32:
        return "Embedded Signature";
    }
  }

  public static byte parseHashAlgorithm(String name) {
    if (isNullOrEmpty(name)) {
      return HashAlgorithms.defaultHashes[0];
    } else {
      TextBuffer2 buffer = new TextBuffer2();
      buffer.setText(name);
      buffer.toUpperCase();
      if (buffer.matchesText("MD5")) {
        return 1;
      } else if (buffer.matchesText("SHA1")) {
        return 2;
      } else if (buffer.matchesText("RIPEMD160")) {
        return 3;
      } else if (buffer.matchesText("SHA256")) {
        return 8;
      } else if (buffer.matchesText("SHA384")) {
        return 9;
      } else if (buffer.matchesText("SHA512")) {
        return 10;
      } else if (buffer.matchesText("SHA224")) {
        return 11;
      } else {
        throw new CertException(126, "Unknown hash: " + name + ".");
      }
    }
  }

  public static byte parsePublicKeyAlgorithm(String name) {
    if (isNullOrEmpty(name)) {
      return 1;
    } else {
      TextBuffer2 buffer = new TextBuffer2();
      buffer.setText(name);
      buffer.toUpperCase();
      if (buffer.matchesText("RSA")) {
        return 1;
      } else if (buffer.matchesText("RSA ENCRYPT-ONLY")) {
        return 2;
      } else if (buffer.matchesText("RSA SIGN-ONLY")) {
        return 3;
      } else if (buffer.matchesText("ELGAMAL")) {
        return 16;
      } else if (buffer.matchesText("DSA")) {
        return 17;
      } else {
        throw new CertException(109, "Unknown public-key algorithm: " + name + ".");
      }
    }
  }

  public static byte parseSymmetricAlgorithm(String name) {
    if (isNullOrEmpty(name)) {
      return HashAlgorithms.defaultCiphers[0];
    } else {
      TextBuffer2 buffer = new TextBuffer2();
      buffer.setText(name);
      buffer.toUpperCase();
      if (buffer.matchesText("PLAINTEXT")) {
        return 0;
      } else if (buffer.matchesText("IDEA")) {
        return 1;
      } else if (!buffer.matchesText("TRIPLEDES") && !buffer.matchesText("3DES")) {
        if (!buffer.matchesText("CAST5") && !buffer.matchesText("CAST")) {
          if (buffer.matchesText("BLOWFISH")) {
            return 4;
          } else if (buffer.matchesText("AES128")) {
            return 7;
          } else if (buffer.matchesText("AES192")) {
            return 8;
          } else if (buffer.matchesText("AES256")) {
            return 9;
          } else if (buffer.matchesText("TWOFISH")) {
            return 10;
          } else {
            throw new CertException(109, "Unknown symmetric algorithm: " + name + ".");
          }
        } else {
          return 3;
        }
      } else {
        return 2;
      }
    }
  }

  public static void appendFormattedTime(int seconds, long baseMillis, TextBuffer2 output) {
    if (seconds > 0) {
      appendFormattedDate(baseMillis + seconds * 1000L, "dd-MMM-yyyy HH:mm:ss", output);
    }

  }

  public static void appendFormattedDate(long millis, String format, TextBuffer2 output) {
    output.append(PgpDate.format(toPgpDate(millis).getDate(), format));
  }

  public static String getLiteralFormatName(int format) {
    switch(format) {
      case 98:
        return "Binary";
      case 108:
        return "Local";
      case 116:
        return "Text";
      case 117:
        return "UTF8";
      default:
        return "Unsupported Literal Format!!!";
    }
  }

  public static void appendKeyFlags(int flags, TextBuffer2 output) {
    int startLength = output.length();
    if ((flags & 1) != 0) {
      output.append("Certifying other Certificates, ");
    }

    if ((flags & 2) != 0) {
      output.append("Signing Emails and Files, ");
    }

    if ((flags & 4) != 0 || (flags & 8) != 0) {
      output.append("Encrypting Emails and Files, ");
    }

    if ((flags & 16) != 0) {
      output.append("Split Key, ");
    }

    if ((flags & 32) != 0) {
      output.append("Authenticate against Servers, ");
    }

    if ((flags & 128) != 0) {
      output.append("Group Key, ");
    }

    // Drop the trailing ", ".
    if (output.length() > startLength) {
      output.keepRange(0, output.length() - 2);
    }

  }

  public static int getDigestLength(int algorithm) {
    switch(algorithm) {
      case 1:
        return 128;
      case 2:
        return 160;
      case 3:
        return 160;
      case 4:
      case 5:
      case 6:
      case 7:
      default:
        throw new CertException(126, "Unknown hash: " + getHashName(algorithm) + ".");
      case 8:
        return 256;
      case 9:
        return 384;
      case 10:
        return 512;
      case 11:
        return 224;
    }
  }

  public static String getHashName(int algorithm) {
    switch(algorithm) {
      case 1:
        return "MD5";
      case 2:
        return "SHA1";
      case 3:
        return "RIPEMD160";
      case 4:
      case 5:
      case 6:
      case 7:
      default:
        return "Unsupported Hash Algorithm!!!";
      case 8:
        return "SHA256";
      case 9:
        return "SHA384";
      case 10:
        return "SHA512";
      case 11:
        return "SHA224";
    }
  }

  public static String getPublicKeyAlgorithmName(int algorithm) {
    switch(algorithm) {
      case -1:
        return "RSA-Legacy";
      case 0:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      default:
        return "Unsupported public-key Algorithm!!!";
      case 1:
        return "RSA";
      case 2:
        return "RSA Encrypt-Only";
      case 3:
        return "RSA Sign-Only";
      case 16:
        return "ElGamal";
      case 17:
        return "DSA";
    }
  }

  public static byte parseCompressionAlgorithm(String name) {
    if (isNullOrEmpty(name)) {
      return HashAlgorithms.defaultCompression[0];
    } else {
      TextBuffer2 buffer = new TextBuffer2();
      buffer.setText(name);
      buffer.toUpperCase();
      if (!buffer.matchesText("NONE") && !buffer.matchesText("UNCOMPRESSED")) {
        if (buffer.matchesText("ZIP")) {
          return 1;
        } else if (buffer.matchesText("ZLIB")) {
          return 2;
        } else if (buffer.matchesText("BZIP2")) {
          return 3;
        } else {
          throw new CertException(109, "Unknown compression algorithm: " + name + ".");
        }
      } else {
        return 0;
      }
    }
  }

  public static String getCompressionName(int algorithm) {
    switch(algorithm) {
      case 0:
        return "Uncompressed";
      case 1:
        return "ZIP";
      case 2:
        return "ZLIB";
      case 3:
        return "BZip2";
      default:
        return "UNKNOWN Compression Algorithm!!!";
    }
  }

  public static String getSymmetricName(int algorithm) {
    switch(algorithm) {
      case 0:
        return "Plaintext";
      case 1:
        return "IDEA";
      case 2:
        return "TripleDES";
      case 3:
        return "CAST5";
      case 4:
        return "Blowfish";
      case 5:
      case 6:
      default:
        return "UNKNOWN Symmetric-Key Algorithm!!!";
      case 7:
        return "AES128";
      case 8:
        return "AES192";
      case 9:
        return "AES256";
      case 10:
        return "Twofish";
    }
  }

  public static String describeAlgorithmList(int subpacketType, byte[] algorithms) {
    TextBuffer2 output = new TextBuffer2();
    int count = algorithms.length;
    switch(subpacketType) {
      case 11:
        for(int index = 0; index < count; ++index) {
          output.append(getSymmetricName(algorithms[index]));
          output.append(index == count - 1 ? "" : ", ");
        }
        break;
      case 21:
        for(int index = 0; index < count; ++index) {
          output.append(getHashName(algorithms[index]));
          output.append(index == count - 1 ? "" : ", ");
        }
        break;
      case 22:
        for(int index = 0; index < count; ++index) {
          output.append(getCompressionName(algorithms[index]));
          output.append(index == count - 1 ? "" : ", ");
        }
        break;
      default:
        return "";
    }
    return output.getText();
  }

  public static void copyBytes(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length) {
    LockHelper.copyBytes(source, sourceOffset, target, targetOffset, length);
  }

  public static int minInt(int first, int second) {
    return first < second ? first : second;
  }

  public static boolean containsByte(byte[] data, int length, byte value) {
    if (data != null && length > 0) {
      for(int index = 0; index < length; ++index) {
        if (data[index] == value) {
          return true;
        }
      }

      return false;
    } else {
      return false;
    }
  }

  public static boolean isAlphanumeric(char value) {
    if (value >= 'a' && value <= 'z') {
      return true;
    } else if (value >= 'A' && value <= 'Z') {
      return true;
    } else {
      return value >= '0' && value <= '9';
    }
  }

  public static int getKeySizeForAlgorithm(int algorithm) {
    switch(algorithm) {
      case 0:
        return 0;
      case 1:
        return 128;
      case 2:
        return 192;
      case 3:
        return 128;
      case 4:
        return 128;
      case 5:
      case 6:
      default:
        return 0;
      case 7:
        return 128;
      case 8:
        return 192;
      case 9:
        return 256;
      case 10:
        return 256;
    }
  }
}
