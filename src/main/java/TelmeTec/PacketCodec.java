package TelmeTec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Time;
import java.util.List;

public class PacketCodec {
    public static final int INT_WIDTH_4 = 4;
    public static final int LONG_WIDTH_8 = 8;
    public static long MAX_PACKET_LENGTH = 1073741824L;
    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_6 = 6;
    public static final int CODE_7 = 7;
    public static final int CODE_8 = 8;
    public static final int CODE_9 = 9;
    public static final int CODE_10 = 10;
    public static final int CODE_11 = 11;
    public static final int CODE_12 = 12;
    public static final int CODE_13 = 13;
    public static final int CODE_14 = 14;
    public static final int CODE_15 = 15;
    public static final int CODE_16 = 16;
    public static final int CODE_17 = 17;
    public static final int CODE_18 = 18;
    public static final int CODE_19 = 19;
    public static final int CODE_20 = 20;
    public static final int CODE_21 = 21;
    public static final int CODE_22 = 22;
    public static final int CODE_23 = 23;
    public static final int CODE_24 = 24;
    public static final int CODE_25 = 25;
    public static final int CODE_26 = 26;
    public static final int CODE_27 = 27;
    public static final int CODE_28 = 28;
    public static String AUTH_PLUGIN_NATIVE = "mysql_native_password";
    public static String AUTH_PLUGIN_CLEAR = "mysql_clear_password";
    public static String AUTH_PLUGIN_OLD = "mysql_old_password";
    public static String AUTH_PLUGIN_WINDOWS = "authentication_windows_client";
    public static String AUTH_PLUGIN_TEST = "auth_test_plugin";
    public static final int CAP_LONG_PASSWORD = 1;
    public static final int CAP_FOUND_ROWS = 2;
    public static final int CAP_LONG_FLAG = 4;
    public static final int CAP_FLAG_8 = 8;
    public static final int CAP_NO_SCHEMA = 16;
    public static final int CAP_COMPRESS = 32;
    public static final int CAP_ODBC = 64;
    public static final int CAP_LOCAL_FILES = 128;
    public static final int CAP_IGNORE_SPACE = 256;
    public static final int CAP_PROTOCOL_41 = 512;
    public static final int CAP_INTERACTIVE = 1024;
    public static final int CAP_SSL = 2048;
    public static final int CAP_IGNORE_SIGPIPE = 4096;
    public static final int CAP_TRANSACTIONS = 8192;
    public static final int CAP_RESERVED = 16384;
    public static final int CAP_SECURE_CONNECTION = 32768;
    public static final int CAP_MULTI_STATEMENTS = 65536;
    public static final int CAP_MULTI_RESULTS = 131072;
    public static final int CAP_PS_MULTI_RESULTS = 262144;
    public static final int CAP_PLUGIN_AUTH = 524288;
    public static final int CAP_CONNECT_ATTRS = 1048576;
    public static final int CAP_PLUGIN_AUTH_LENENC = 2097152;
    public static final int STATUS_IN_TRANSACTION = 1;
    public static final int STATUS_AUTOCOMMIT = 2;
    public static final int STATUS_MORE_RESULTS = 8;
    public static final short STATUS_FLAG_16 = 16;
    public static final int STATUS_FLAG_32 = 32;
    public static final int STATUS_FLAG_64 = 64;
    public static final int STATUS_FLAG_128 = 128;
    public static final int STATUS_FLAG_256 = 256;
    public static final int STATUS_FLAG_512 = 512;
    public static final int STATUS_FLAG_1024 = 1024;
    public static final int STATUS_FLAG_2048 = 2048;
    public static final int STATUS_FLAG_4096 = 4096;
    public static final int TYPE_TAG_0 = 0;
    public static final int TYPE_TAG_1 = 1;
    public static final int TYPE_TAG_2 = 2;
    public static final int TYPE_TAG_3 = 3;
    public static final int TYPE_TAG_4 = 4;
    public static final int TYPE_TAG_5 = 5;
    public static final int TYPE_TAG_6 = 6;
    public static final int TYPE_TAG_7 = 7;
    public static final int TYPE_TAG_8 = 8;
    public static final int TYPE_TAG_9 = 9;
    public static final int TYPE_TAG_10 = 10;
    public static final int TYPE_TAG_11 = 11;
    public static final int TYPE_TAG_12 = 12;
    public static final int TYPE_TAG_13 = 13;
    public static final int TYPE_TAG_14 = 14;
    public static final int TYPE_TAG_15 = 15;
    public static final int TYPE_TAG_16 = 16;
    public static final int TYPE_TAG_17 = 17;
    public static final int TYPE_TAG_18 = 18;
    public static final int TYPE_TAG_19 = 19;
    public static final int COLUMN_TYPE_246 = 246;
    public static final int COLUMN_TYPE_247 = 247;
    public static final int COLUMN_TYPE_248 = 248;
    public static final int COLUMN_TYPE_249 = 249;
    public static final int COLUMN_TYPE_250 = 250;
    public static final int COLUMN_TYPE_251 = 251;
    public static final int COLUMN_TYPE_252 = 252;
    public static final int COLUMN_TYPE_253 = 253;
    public static final int COLUMN_TYPE_254 = 254;
    public static final int COLUMN_TYPE_255 = 255;
    public static final int ALT_TYPE_TAG_10 = 10;
    public static final int TYPE_OFFSET_BASE = 500;

    public static byte[] prependPacketHeader(byte[] payload, byte packetNum) {
        int len = payload.length;
        byte[] packet = new byte[4 + len];
        packet[0] = (byte)(255 & len);
        packet[1] = (byte)(255 & len >>> 8);
        packet[2] = (byte)(255 & len >>> 16);
        packet[3] = packetNum;
        System.arraycopy(payload, 0, packet, 4, len);
        return packet;
    }

    public static int getPacketType(byte[] packet) throws Exception {
        if (packet.length < 5) {
            throw new ProtocolException("Protocol", MessageFormatter.message("Cannot read bytes from the stream."));
        }
        return packet[4] & 255;
    }

    public static ColumnCountPair readColumnCountPair(PacketReader reader) throws Exception {
        int columnCount = reader.readInt24();
        int packetNum = reader.readByte();
        return new ColumnCountPair(columnCount, packetNum);
    }

    // 0..250 are the value itself, 251 marks NULL (-1); 252, 253 and 254 announce a 2-, 3- or 8-byte value
    public static long readLengthEncodedInt(PacketReader reader) throws Exception {
        int firstByte = reader.readByte();
        if (firstByte < 251) return (long)firstByte;
        if (firstByte == 251) return -1L;
        if (firstByte == 252) return reader.readInt16();
        if (firstByte == 253) return reader.readInt24();
        if (firstByte == 254) {
            return reader.readInt64();
        }
        throw new ProtocolException("MySqlProtocol", "Cannot write bytes to the stream.");
    }

    public static String readLengthEncodedString(PacketReader reader, Charset charset) throws Exception {
        long len = readLengthEncodedInt(reader);
        if (len > MAX_PACKET_LENGTH || len > (long)Integer.MAX_VALUE) {
            throw new ProtocolException("MySqlProtocol", MessageFormatter.message("Invalid packet size."));
        }
        return len >= 0L ? reader.readString((int)len, charset) : null;
    }

    public static String readLengthPrefixedString(PacketReader reader, Charset charset) throws Exception {
        int len = reader.readLength();
        return reader.readString(len, charset);
    }

    public static ErrorPacket readErrorPacket(PacketReader reader, int caps, Charset charset) throws Exception {
        short errorNumber = 0;
        String sqlState = "";
        String sqlState2 = "";
        String errorMessage = "";
        reader.skip(4);
        int markerByte = reader.readByte();
        if (markerByte == 255) {
            errorNumber = (short)reader.readInt16();
            if ((caps & 512) > 0) {
                sqlState = reader.readString(1, charset);
                sqlState2 = reader.readString(5, charset);
            }
            errorMessage = PacketCodec.readLengthPrefixedString(reader, charset);
            ErrorPacket packet = new ErrorPacket();
            packet.set(errorNumber, sqlState, sqlState2, errorMessage);
            return packet;
        }
        throw new SqlException(1, MessageFormatter.message("Invalid packet header."));
    }

    public static HandshakeHeader readHandshakeHeader(PacketReader reader) throws Exception {
        reader.skip(4);
        short protocolVersion = (short)reader.readByte();
        int connectionId = reader.readInt32();
        short capsLow = (short)reader.readInt16();
        short charSet = (short)reader.readInt16();
        reader.readByte();
        short capsHigh = (short)reader.readInt16();
        return new HandshakeHeader(protocolVersion, connectionId, capsLow, charSet, capsHigh);
    }

    public static OkPacket readOkPacket(PacketReader reader, int caps, Charset charset) throws Exception {
        short warnings = 0;
        int affectedRows = 0;
        int lastInsertId = 0;
        short status = 0;
        reader.skip(4);
        int markerByte = reader.readByte();
        if (markerByte == 0) {
            affectedRows = (int)PacketCodec.readLengthEncodedInt(reader);
            lastInsertId = (int)PacketCodec.readLengthEncodedInt(reader);
            if ((caps & 512) > 0) {
                status = (short)reader.readInt16();
                warnings = (short)reader.readInt16();
            } else if ((caps & 8192) > 0) {
                status = (short)reader.readInt16();
            }
            String message = PacketCodec.readLengthPrefixedString(reader, charset);
            OkPacket packet = new OkPacket();
            packet.set(affectedRows, lastInsertId, status, warnings, message);
            return packet;
        }
        throw new SqlException(1, MessageFormatter.message("Invalid packet header."));
    }

    public static ColumnDefinition readColumnDefinition(PacketReader reader, Charset charset, boolean hasDefault) throws Exception {
        int payloadLength = reader.readInt24();
        int sequenceNumber = reader.readByte();
        byte[] body = reader.readBytes(payloadLength);
        PacketBuffer buffer = new PacketBuffer(body);
        String catalog = PacketCodec.readLengthEncodedString(buffer, charset);
        String schema = PacketCodec.readLengthEncodedString(buffer, charset);
        String table = PacketCodec.readLengthEncodedString(buffer, charset);
        String orgTable = PacketCodec.readLengthEncodedString(buffer, charset);
        String name = PacketCodec.readLengthEncodedString(buffer, charset);
        String orgName = PacketCodec.readLengthEncodedString(buffer, charset);
        buffer.readByte();
        short characterSet = (short)buffer.readInt16();
        int columnLength = buffer.readInt32();
        int columnType = buffer.readByte();
        short flags = (short)buffer.readInt16();
        byte decimals = (byte)buffer.readByte();
        if (buffer.hasRemaining()) {
            buffer.skip(2);
        }
        String defaultValue = null;
        if (hasDefault) {
            int defLength = buffer.readInt32();
            if (defLength < 0 || defLength > body.length) {
                throw new ProtocolException("MySqlProtocol", MessageFormatter.message("Invalid packet size."));
            }
            defaultValue = buffer.readString(defLength, charset);
        }
        return new ColumnDefinition(payloadLength, sequenceNumber, catalog, schema, table, orgTable, name, orgName, characterSet, columnLength, columnType, flags, decimals, defaultValue);
    }

    public static void indexRowFields(RowBuffer rowBuffer, byte[] packet, int columnCount) throws SqlException {
        int pos = 4;
        try {
            for (int i = 0; i < columnCount; ++i) {
                int tag = packet[pos++] & 255;
                int fieldLength = -1;
                if (tag < 251) {
                    fieldLength = tag;
                } else if (tag == 251) {
                    fieldLength = -1;
                } else if (tag == 252) {
                    fieldLength = (packet[pos + 1] & 255) << 8 | packet[pos + 0] & 255;
                    pos += 2;
                } else if (tag == 253) {
                    fieldLength = (packet[pos + 2] & 255) << 16 | (packet[pos + 1] & 255) << 8 | packet[pos + 0] & 255;
                    pos += 3;
                } else if (tag == 254) {
                    long longLength = PacketReader.getInt64(packet, pos);
                    pos += 8;
                    if (longLength < 0L || longLength > (long)(packet.length - pos)) {
                        throw new SqlException(1, MessageFormatter.message("Invalid packet size."));
                    }
                    fieldLength = (int)longLength;
                }
                if (fieldLength > packet.length - pos) {
                    throw new SqlException(1, MessageFormatter.message("Invalid packet size."));
                }
                FieldSlice slice = rowBuffer.fields[i];
                slice.offset = pos;
                slice.length = fieldLength;
                if (fieldLength <= -1) continue;
                pos += fieldLength;
            }
            return;
        }
        catch (Exception ex) {
            throw new SqlException(1, CodecException.describe(ex));
        }
    }

    public static void writeStringCommand(PacketWriter writer, String query, Charset charset) throws Exception {
        try {
            writer.writeByte(22);
            writer.writeString(query, charset);
        }
        catch (Exception ex) {
            throw new SqlException(3, CodecException.describe(ex));
        }
    }

    public static void writeExecutePacket(PacketWriter writer, int statementId, List<ParameterValue> parameters, Charset charset) throws Exception {
        int paramCount = parameters.size();
        boolean[] nullMask = new boolean[paramCount];
        for (int i = 0; i < paramCount; ++i) {
            nullMask[i] = parameters.get(i).getValue() == null;
        }
        writer.writeByte(23);
        writer.writeInt32(statementId);
        writer.writeByte(0);
        writer.writeInt32(1);
        byte[] nullBitmap = new byte[(paramCount + 7) / 8];
        if (paramCount > 0) {
            for (int i = 0; i < nullMask.length; ++i) {
                int byteIndex = i / 8;
                int bitIndex = i % 8;
                if (!nullMask[i]) continue;
                int n = byteIndex;
                nullBitmap[n] = (byte)(nullBitmap[n] | (byte)(1 << bitIndex));
            }
        }
        writer.writeBytes(nullBitmap);
        writer.writeByte(1);
        int[] paramTypes = new int[paramCount];
        for (int i = 0; i < paramCount; ++i) {
            int jdbcType = parameters.get(i).getSqlType();
            int mysqlType = PacketCodec.jdbcTypeToMysql(jdbcType);
            int flags = 0;
            writer.writeByte(mysqlType);
            writer.writeByte(flags);
            paramTypes[i] = mysqlType;
        }
        for (int i = 0; i < paramCount; ++i) {
            if (nullMask[i]) continue;
            ParameterValue param = parameters.get(i);
            PacketCodec.writeParameterValue(writer, paramTypes[i], param.getValue(), charset);
        }
    }

    public static void writeParameterValue(PacketWriter writer, int typeTag, Object value, Charset charset) throws Exception {
        switch (typeTag) {
            case 0: 
            case 15: 
            case 246: 
            case 247: 
            case 248: 
            case 249: 
            case 250: 
            case 251: 
            case 252: 
            case 253: 
            case 254: 
            case 255: {
                PacketCodec.writeLengthEncodedString(writer, value.toString(), charset);
                break;
            }
            case 1: {
                int intValue = value instanceof Byte ? ((Byte)value).byteValue() : StringUtil.toInt(value.toString(), 0);
                writer.writeByte(intValue);
                break;
            }
            case 2: 
            case 13: {
                int shortValue = value instanceof Short ? ((Short)value).shortValue() : StringUtil.toInt(value.toString(), 0);
                writer.writeInt16(shortValue);
                break;
            }
            case 3: 
            case 9: {
                int intValue = value instanceof Integer ? (Integer)value : StringUtil.toInt(value.toString(), 0);
                writer.writeInt32(intValue);
                break;
            }
            case 4: {
                float floatValue = value instanceof Float ? ((Float)value).floatValue() : StringUtil.toFloat(value.toString(), 0.0f);
                writer.writeFloat(floatValue);
                break;
            }
            case 5: {
                double doubleValue = value instanceof Double ? (Double)value : StringUtil.toDouble(value.toString(), 0.0);
                writer.writeDouble(doubleValue);
                break;
            }
            case 8: {
                long longValue = value instanceof Long ? ((Long)value).longValue() : StringUtil.toLong(value.toString(), 0L);
                writer.writeInt64(longValue);
                break;
            }
            case 7: 
            case 10: 
            case 12: {
                DateFormatter dateValue = value instanceof Date ? new DateFormatter((Date)value) : DateFormatter.parse(value.toString());
                writer.writeByte(7);
                writer.writeInt16(dateValue.getYear());
                writer.writeByte(dateValue.getMonth());
                writer.writeByte(dateValue.getDay());
                writer.writeByte(dateValue.getHour());
                writer.writeByte(dateValue.getMinute());
                writer.writeByte(dateValue.getSecond());
                break;
            }
            case 11: {
                int negative = 0;
                int day = 0;
                int hour = 0;
                int minute = 0;
                int sec = 0;
                if (value instanceof Time) {
                    hour = ((Time)value).getHours();
                    minute = ((Time)value).getMinutes();
                    sec = ((Time)value).getSeconds();
                } else {
                    DateFormatter dateValue = DateFormatter.parse(value.toString());
                    hour = dateValue.getHour();
                    minute = dateValue.getMinute();
                    sec = dateValue.getSecond();
                }
                writer.writeByte(8);
                writer.writeByte(negative);
                writer.writeInt32(day);
                writer.writeByte(hour);
                writer.writeByte(minute);
                writer.writeByte(sec);
                break;
            }
            case 16: {
                String boolStr = value.toString();
                if (StringUtil.textEquals(boolStr, "true")) {
                    writer.writeByte(1);
                    writer.writeByte(1);
                    break;
                }
                if (StringUtil.textEquals(boolStr, "false")) {
                    writer.writeByte(1);
                    writer.writeByte(0);
                    break;
                }
                PacketCodec.writeLengthEncodedString(writer, value.toString(), charset);
                break;
            }
            default: {
                throw new SqlException(3, TypeMessages.unsupportedType(typeTag));
            }
        }
    }

    public static void writeNullTerminatedString(PacketWriter writer, String value, Charset charset) throws Exception {
        writer.writeString(value + "\u0000", charset);
    }

    public static void writeLengthEncodedString(PacketWriter writer, String value, Charset charset) throws ProtocolException {
        try {
            if (value != null) {
                byte[] bytes = PacketWriter.toBytes(value, charset);
                if (bytes == null) {
                    throw new ProtocolException("MySqlProtocol", "Cannot write bytes to the stream.");
                }
                PacketCodec.writeLengthEncodedInt(writer, (long)bytes.length);
                writer.writeBytes(bytes);
            } else {
                writer.writeByte(251);
            }
        }
        catch (IOException ex) {
            throw new ProtocolException("MySqlProtocol", CodecException.describe(ex));
        }
    }

    public static void writeLengthEncodedInt(PacketWriter writer, long value) throws IOException, ProtocolException {
        if (value < 0L) {
            throw new ProtocolException("MySqlProtocol", "Cannot write bytes to the stream.");
        }
        if (value < 251L) {
            writer.writeByte((int)value);
        } else if (value < 65535L) {
            writer.writeByte(252);
            writer.writeInt16((int)value);
        } else if (value < 16777215L) {
            writer.writeByte(253);
            writer.writeInt24((int)value);
        } else {
            writer.writeByte(254);
            writer.writeInt64(value);
        }
    }

    public static long readUnsignedInt32LE(PacketReader reader) throws IOException {
        int b0 = reader.readByte();
        int b1 = reader.readByte();
        int b2 = reader.readByte();
        int b3 = reader.readByte();
        return (long)b0 | (long)b1 << 8 | (long)b2 << 16 | (long)b3 << 24;
    }

    // the string ends at a zero byte followed by maxBytes - 1 further zero bytes
    public static String readNullTerminatedString(PacketReader reader, Charset charset, int maxBytes) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while (true) {
            int b = reader.readByte();
            if (b == 0) {
                boolean terminated = true;
                for (int i = 1; i < maxBytes; i++) {
                    int next = reader.readByte();
                    if (next != 0) {
                        terminated = false;
                        for (int j = 0; j < i; j++) {
                            baos.write(0);
                        }
                        b = next;
                        break;
                    }
                }
                if (terminated) {
                    byte[] raw = baos.toByteArray();
                    return PacketReader.decodeString(raw, 0, raw.length, charset);
                }
            }
            baos.write(b);
        }
    }

    public static void checkPacketNotEmpty(byte[] packet) throws ProtocolException {
        if (packet == null || packet.length < 4) {
            throw new ProtocolException("mysql", MessageFormatter.message("Invalid packet header."));
        }
    }

    public static int readPayloadLength(byte[] packet) throws ProtocolException {
        PacketReader packetBuffer = new PacketBuffer(packet);
        try {
            int length = packetBuffer.readInt24();
            if (length <= 0 || (long)length > MAX_PACKET_LENGTH) {
                throw MessageFormatter.error("mysql", "Invalid packet size.", new Object[0]);
            }
            return length;
        }
        catch (Exception ex) {
            throw MessageFormatter.error("mysql", MessageFormatter.message("Invalid packet size.") + CodecException.describe(ex), new Object[0]);
        }
    }

    public static String quoteString(String value) {
        return "'" + value + "'";
    }

    public static String mysqlTypeToName(int type) {
        int t = type;
        if (type > 500) {
            t = type - 500;
        }
        switch (t) {
            case 0: 
            case 246: {
                return "decimal";
            }
            case 1: {
                return "int";
            }
            case 2: {
                return "short";
            }
            case 3: 
            case 9: {
                return "int";
            }
            case 4: 
            case 5: {
                return "double";
            }
            case 8: 
            case 16: {
                return "long";
            }
            case 11: 
            case 19: {
                return "time";
            }
            case 13: {
                return "int";
            }
            case 7: 
            case 10: 
            case 12: 
            case 14: 
            case 17: 
            case 18: {
                return "datetime";
            }
            case 249: 
            case 250: 
            case 251: 
            case 252: 
            case 255: {
                return "blob";
            }
            case 15: 
            case 247: 
            case 248: 
            case 253: 
            case 254: {
                return "string";
            }
        }
        return "string";
    }

    public static int mysqlTypeToJdbc(int type) {
        int t = type;
        if (type > 500) {
            t = type - 500;
        }
        switch (t) {
            case 0: 
            case 246: {
                return 3;
            }
            case 1: {
                return -6;
            }
            case 2: 
            case 9: {
                return 5;
            }
            case 3: {
                return 4;
            }
            case 13: {
                return 4;
            }
            case 4: 
            case 5: {
                return 8;
            }
            case 7: 
            case 10: 
            case 12: 
            case 14: 
            case 17: 
            case 18: {
                return 93;
            }
            case 8: 
            case 16: {
                return -5;
            }
            case 11: 
            case 19: {
                return 92;
            }
            case 249: 
            case 250: 
            case 251: 
            case 252: 
            case 255: {
                return -2;
            }
            case 15: 
            case 247: 
            case 248: 
            case 253: 
            case 254: {
                return 12;
            }
        }
        return 12;
    }

    public static int jdbcTypeToMysql(int jdbcType) {
        switch (jdbcType) {
            case 3: {
                return 0;
            }
            case -6: {
                return 1;
            }
            case 5: {
                return 2;
            }
            case 4: {
                return 3;
            }
            case 6: {
                return 4;
            }
            case 8: {
                return 5;
            }
            case -5: {
                return 8;
            }
            case 92: {
                return 11;
            }
            case 93: {
                return 12;
            }
            case -2: {
                return 252;
            }
            case 16: {
                return 16;
            }
            case 91: {
                return 10;
            }
            case 12: {
                return 253;
            }
        }
        return 253;
    }

    public static int sqlTypeNameToMysql(String typeName, boolean[] isBinaryOut) {
        int result;
        isBinaryOut[0] = false;
        if (typeName.equalsIgnoreCase("CHAR")) {
            result = 254;
        } else if (typeName.equalsIgnoreCase("VARCHAR")) {
            result = 253;
        } else if (typeName.equalsIgnoreCase("DATE")) {
            result = 10;
        } else if (typeName.equalsIgnoreCase("DATETIME")) {
            result = 12;
        } else if (typeName.equalsIgnoreCase("NUMERIC") || typeName.equalsIgnoreCase("DECIMAL") || typeName.equalsIgnoreCase("DEC") || typeName.equalsIgnoreCase("FIXED")) {
            result = 246;
        } else if (typeName.equalsIgnoreCase("YEAR")) {
            result = 13;
        } else if (typeName.equalsIgnoreCase("TIME")) {
            result = 11;
        } else if (typeName.equalsIgnoreCase("TIMESTAMP")) {
            result = 7;
        } else if (typeName.equalsIgnoreCase("SET")) {
            result = 248;
        } else if (typeName.equalsIgnoreCase("ENUM")) {
            result = 247;
        } else if (typeName.equalsIgnoreCase("BIT")) {
            result = 16;
        } else if (typeName.equalsIgnoreCase("TINYINT") || typeName.equalsIgnoreCase("BOOL") || typeName.equalsIgnoreCase("BOOLEAN")) {
            result = 1;
        } else if (typeName.equalsIgnoreCase("SMALLINT")) {
            result = 2;
        } else if (typeName.equalsIgnoreCase("MEDIUMINT")) {
            result = 9;
        } else if (typeName.equalsIgnoreCase("INT") || typeName.equalsIgnoreCase("INTEGER")) {
            result = 3;
        } else if (typeName.equalsIgnoreCase("BIGINT")) {
            result = 8;
        } else if (typeName.equalsIgnoreCase("FLOAT")) {
            result = 4;
        } else if (typeName.equalsIgnoreCase("DOUBLE")) {
            result = 5;
        } else if (typeName.equalsIgnoreCase("REAL")) {
            result = 5;
        } else if (typeName.equalsIgnoreCase("BINARY")) {
            result = 254;
            isBinaryOut[0] = true;
        } else if (typeName.equalsIgnoreCase("VARBINARY")) {
            result = 253;
            isBinaryOut[0] = true;
        } else if (typeName.equalsIgnoreCase("TEXT")) {
            result = 252;
        } else if (typeName.equalsIgnoreCase("TINYTEXT")) {
            result = 249;
        } else if (typeName.equalsIgnoreCase("MEDIUMTEXT")) {
            result = 250;
        } else if (typeName.equalsIgnoreCase("LONGTEXT")) {
            result = 251;
        } else if (typeName.equalsIgnoreCase("BLOB")) {
            result = 252;
            isBinaryOut[0] = true;
        } else if (typeName.equalsIgnoreCase("LONGBLOB")) {
            result = 251;
            isBinaryOut[0] = true;
        } else if (typeName.equalsIgnoreCase("MEDIUMBLOB")) {
            result = 250;
            isBinaryOut[0] = true;
        } else if (typeName.equalsIgnoreCase("TINYBLOB")) {
            result = 249;
            isBinaryOut[0] = true;
        } else {
            result = 254;
        }
        return result;
    }

    public static String columnTypeName(ColumnDefinition col) {
        String typeName;
        switch (col.columnType) {
            case 0: 
            case 246: {
                typeName = col.isUnsigned() ? "DECIMAL UNSIGNED" : "DECIMAL";
                break;
            }
            case 1: {
                typeName = col.isUnsigned() ? "TINYINT UNSIGNED" : "TINYINT";
                break;
            }
            case 2: {
                typeName = col.isUnsigned() ? "SMALLINT UNSIGNED" : "SMALLINT";
                break;
            }
            case 3: {
                typeName = col.isUnsigned() ? "INT UNSIGNED" : "INT";
                break;
            }
            case 4: {
                typeName = col.isUnsigned() ? "FLOAT UNSIGNED" : "FLOAT";
                break;
            }
            case 5: {
                typeName = col.isUnsigned() ? "DOUBLE UNSIGNED" : "DOUBLE";
                break;
            }
            case 8: {
                typeName = col.isUnsigned() ? "BIGINT UNSIGNED" : "BIGINT";
                break;
            }
            case 10: 
            case 14: {
                typeName = "DATE";
                break;
            }
            case 11: 
            case 19: {
                typeName = "TIME";
                break;
            }
            case 7: 
            case 17: {
                typeName = "TIMESTAMP";
                break;
            }
            case 13: {
                typeName = "YEAR";
                break;
            }
            case 12: 
            case 18: {
                typeName = "DATETIME";
                break;
            }
            case 9: {
                typeName = col.isUnsigned() ? "MEDIUMINT UNSIGNED" : "MEDIUMINT";
                break;
            }
            case 16: {
                typeName = "BIT";
                break;
            }
            case 249: {
                typeName = "TINYBLOB";
                break;
            }
            case 250: {
                typeName = "MEDIUMBLOB";
                break;
            }
            case 251: {
                typeName = "LONGBLOB";
                break;
            }
            case 252: {
                if (col.isBinary()) {
                    if (col.columnLength < 0) {
                        typeName = "LONGBLOB";
                        break;
                    }
                    if (col.columnLength <= 255) {
                        typeName = "TINYBLOB";
                        break;
                    }
                    if (col.columnLength <= 65535) {
                        typeName = "BLOB";
                        break;
                    }
                    if (col.columnLength <= 16777215) {
                        typeName = "MEDIUMBLOB";
                        break;
                    }
                    if (col.columnLength <= Integer.MAX_VALUE) {
                        typeName = "LONGBLOB";
                        break;
                    }
                    typeName = "BLOB";
                    break;
                }
                typeName = "VARCHAR";
                break;
            }
            case 253: {
                typeName = col.isBinary() ? "VARBINARY" : "VARCHAR";
                break;
            }
            case 254: {
                typeName = col.isBinary() ? "BINARY" : "CHAR";
                break;
            }
            case 247: 
            case 248: {
                typeName = "CHAR";
                break;
            }
            default: {
                typeName = "VARCHAR";
            }
        }
        return typeName;
    }

    public static int columnJdbcType(ColumnDefinition col) {
        switch (col.columnType) {
            case 0: 
            case 246: {
                return 3;
            }
            case 1: {
                return -6;
            }
            case 2: {
                return 5;
            }
            case 3: 
            case 9: {
                return 4;
            }
            case 4: {
                return 6;
            }
            case 5: {
                return 8;
            }
            case 8: {
                return -5;
            }
            case 16: {
                return col.columnLength == 1 ? -7 : -3;
            }
            case 10: 
            case 14: {
                return 91;
            }
            case 7: 
            case 12: 
            case 17: 
            case 18: {
                return 93;
            }
            case 11: 
            case 19: {
                return 92;
            }
            case 13: {
                return 91;
            }
            case 249: {
                return -3;
            }
            case 250: 
            case 251: {
                return -4;
            }
            case 252: {
                if (col.columnLength >= 0 && col.columnLength <= 255) {
                    return col.isBinary() ? -3 : -1;
                }
                return col.isBinary() ? -4 : -1;
            }
            case 255: {
                return -2;
            }
            case 253: {
                return col.isBinary() ? -3 : 12;
            }
            case 247: 
            case 248: {
                return 12;
            }
            case 254: {
                return col.isBinary() ? -2 : 1;
            }
        }
        return 12;
    }

}
