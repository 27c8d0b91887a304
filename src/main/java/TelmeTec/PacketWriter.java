package TelmeTec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

/**
 * Writes the little-endian integers and strings of MySQL packets. Its static side writes TDS
 * tokens into a PacketBuffer for a client of the given TDS version (see ProtocolChannel).
 */
public class PacketWriter {
	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	public void writeByte(int value) throws IOException {
		out.write(value & 255);
	}

	public void writeInt16(int value) throws IOException {
		writeByte(value);
		writeByte(value >>> 8);
	}

	public void writeInt24(int value) throws IOException {
		writeInt16(value);
		writeByte(value >>> 16);
	}

	public void writeInt32(int value) throws IOException {
		writeInt16(value);
		writeInt16(value >>> 16);
	}

	public void writeInt64(long value) throws IOException {
		writeInt32((int)value);
		writeInt32((int)(value >>> 32));
	}

	public void writeFloat(float value) throws IOException {
		writeInt32(Float.floatToIntBits(value));
	}

	public void writeDouble(double value) throws IOException {
		writeInt64(Double.doubleToLongBits(value));
	}

	public void writeString(String value, Charset charset) throws IOException {
		writeBytes(toBytes(value, charset));
	}

	public void writeBytes(byte[] bytes) throws IOException {
		out.write(bytes);
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}

	public static byte[] toBytes(String value, Charset charset) throws IOException {
		return value.getBytes(charset);
	}

	/** TDS 7.2 and later count rows in eight bytes and user types in four. */
	private static final long TDS72 = 0x02000972L;
	private static final LocalDateTime DAY_ZERO = LocalDateTime.of(1900, 1, 1, 0, 0);

	/** DONE: the status bits, the current command and the row count. */
	public static void writeTrailer(PacketBuffer buffer, long version, short status, short command, int rowCount) {
		done(buffer, (byte)0xFD, version, status, command, rowCount);
	}

	/** DONEINPROC: the end of one statement inside a procedure. */
	public static void writeField(PacketBuffer buffer, long version, short status, short command, int rowCount) {
		done(buffer, (byte)0xFF, version, status, command, rowCount);
	}

	/** DONEPROC: the end of a procedure call. */
	public static void writeLong(PacketBuffer buffer, long version, short status, short command, long rowCount) {
		done(buffer, (byte)0xFE, version, status, command, rowCount);
	}

	/** RETURNSTATUS: the procedure's return value. */
	public static void writeInt(PacketBuffer buffer, int value) {
		buffer.writeByte((byte)0x79);
		buffer.writeInt32(value);
	}

	private static void done(PacketBuffer buffer, byte token, long version, short status, short command, long rowCount) {
		buffer.writeByte(token);
		buffer.writeCount(status);
		buffer.writeCount(command);

		if (version >= TDS72) {
			buffer.writeInt64(rowCount);
		} else {
			buffer.writeInt32((int)rowCount);
		}
	}

	/**
	 * One column of COLMETADATA: user type, flags, the type with its length (and precision and
	 * scale, or collation), the table name parts of a text or image column, then the name.
	 */
	public static void writeColumn(PacketBuffer buffer, long version, String[] tableNames, String name, int userType, byte type, short length, byte scale, byte precision, short flags, CharsetEncoding collation) throws IOException, ProtocolException {
		if (version >= TDS72) {
			buffer.writeInt32(userType);
		} else {
			buffer.writeCount(userType);
		}

		buffer.writeCount(flags);
		buffer.writeByte(type);

		switch (type) {
			case 38: case 104: case 109: case 111: case 110: case 36:
				buffer.writeByte((byte)length);
				break;
			case 106: case 108:
				buffer.writeByte((byte)length);
				buffer.writeByte(precision);
				buffer.writeByte(scale);
				break;
			case 41: case 42: case 43:
				buffer.writeByte(scale);
				break;
			case -89: case -81: case -25: case -17:
				buffer.writeCount(length);
				buffer.writeBytes(collation.getHeaderBytes());
				break;
			case -91: case -83:
				buffer.writeCount(length);
				break;
			case 35: case 99: case 34:
				buffer.writeInt32(Integer.MAX_VALUE);

				if (type != 34) {
					buffer.writeBytes(collation.getHeaderBytes());
				}

				String[] parts = (tableNames == null) ? new String[0] : tableNames;
				if (version >= TDS72) {
					buffer.writeByte((byte)parts.length);

					for (String part : parts) {
						buffer.writeText(part, true);
					}
				} else {
					buffer.writeText(String.join(".", parts), true);
				}
				break;
			default:
				SqlTypeMapper.typeName(type);
				break;
		}

		buffer.writeText(name, false);
	}

	/** One value of a ROW in the column's type; null is written as the type's null. */
	public static void writeValue(PacketBuffer buffer, long version, byte type, CharsetEncoding collation, short length, short scale, short precision, Object value) throws ProtocolException {
		boolean isNull = (value == null);

		switch (type) {
			case 56:
				buffer.writeInt32(isNull ? 0 : number(value).intValue());
				return;
			case 127:
				buffer.writeInt64(isNull ? 0 : number(value).longValue());
				return;
			case 50:
				buffer.writeByte((byte)(isNull ? 0 : number(value).intValue() != 0 ? 1 : 0));
				return;
			case 59:
				buffer.writeInt32(Float.floatToIntBits(isNull ? 0 : number(value).floatValue()));
				return;
			case 62:
				buffer.writeInt64(Double.doubleToLongBits(isNull ? 0 : number(value).doubleValue()));
				return;
			case 61:
				writeDateTime(buffer, isNull ? DAY_ZERO : dateTime(value));
				return;
			default:
				break;
		}

		if (type == -89 || type == -81 || type == -25 || type == -17) {
			if (isNull) {
				buffer.writeCount(0xFFFF);
			} else {
				byte[] bytes = (type == -25 || type == -17) ? text(value).getBytes(StandardCharsets.UTF_16LE) : collation.encodeName(text(value));
				buffer.writeCount(bytes.length);
				buffer.writeBytes(bytes);
			}

			return;
		}

		if (isNull) {
			if (type == -91 || type == -83) {
				buffer.writeCount(0xFFFF);
			} else {
				buffer.writeByte((byte)0);
			}
			return;
		}

		switch (type) {
			case 38:
				buffer.writeByte((byte)length);

				if (length == 8) {
					buffer.writeInt64(number(value).longValue());
				} else if (length == 1) {
					buffer.writeByte((byte)number(value).intValue());
				} else if (length == 2) {
					buffer.writeCount((short)number(value).intValue());
				} else {
					buffer.writeInt32(number(value).intValue());
				}
				break;
			case 104:
				buffer.writeByte((byte)1);
				buffer.writeByte((byte)(number(value).intValue() != 0 ? 1 : 0));
				break;
			case 109:
				buffer.writeByte((byte)length);

				if (length == 4) {
					buffer.writeInt32(Float.floatToIntBits(number(value).floatValue()));
				} else {
					buffer.writeInt64(Double.doubleToLongBits(number(value).doubleValue()));
				}
				break;
			case 111:
				buffer.writeByte((byte)8);
				writeDateTime(buffer, dateTime(value));
				break;
			case 106: case 108: {
				BigDecimal decimal = new BigDecimal(number(value).toString()).setScale(scale, RoundingMode.HALF_UP);
				byte[] magnitude = decimal.unscaledValue().abs().toByteArray();
				buffer.writeByte((byte)length);
				buffer.writeByte((byte)(decimal.signum() < 0 ? 0 : 1));

				for (int i = 0; i < length - 1; i++) {
					buffer.writeByte(i < magnitude.length ? magnitude[magnitude.length - 1 - i] : 0);
				}
				break;
			}
			case 41: {
				LocalDateTime time = dateTime(value);
				long units = time.toLocalTime().toNanoOfDay() / BigInteger.TEN.pow(9 - scale).longValue();
				int bytes = scale <= 2 ? 3 : scale <= 4 ? 4 : 5;
				buffer.writeByte((byte)bytes);

				for (int i = 0; i < bytes; i++) {
					buffer.writeByte((byte)(units >>> (8 * i)));
				}
				break;
			}
			case 35: case 99: case 34: {
				byte[] bytes = (type == 34) ? binary(value) : (type == 99) ? text(value).getBytes(StandardCharsets.UTF_16LE) : collation.encodeName(text(value));
				buffer.writeByte((byte)16);
				buffer.writeBytes(new byte[24]);
				buffer.writeInt32(bytes.length);
				buffer.writeBytes(bytes);
				break;
			}
			case -91: case -83: {
				byte[] bytes = binary(value);
				buffer.writeCount(bytes.length);
				buffer.writeBytes(bytes);
				break;
			}
			case 110: {
				// money in ten-thousandths; an eight-byte one sends its high half first
				long money = new BigDecimal(number(value).toString()).movePointRight(4).setScale(0, RoundingMode.HALF_UP).longValue();
				buffer.writeByte((byte)length);

				if (length == 4) {
					buffer.writeInt32((int)money);
				} else {
					buffer.writeInt32((int)(money >>> 32));
					buffer.writeInt32((int)money);
				}
				break;
			}
			case 36: {
				// the first three groups of a GUID are little-endian
				UUID uuid = UUID.fromString(text(value));
				byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
				buffer.writeByte((byte)16);

				for (int i : new int[] { 3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15 }) {
					buffer.writeByte(bytes[i]);
				}
				break;
			}
			default:
				throw new ProtocolException(20, ErrorMessages.unknownType(type));
		}
	}

	/** DATETIME: days since 1900-01-01 and three-hundredths of a second since midnight. */
	private static void writeDateTime(PacketBuffer buffer, LocalDateTime value) {
		buffer.writeInt32((int)ChronoUnit.DAYS.between(DAY_ZERO.toLocalDate(), value.toLocalDate()));
		buffer.writeInt32((int)Math.round(value.toLocalTime().toNanoOfDay() * 3 / 10000000.0));
	}

	private static Number number(Object value) {
		if (value instanceof Number) {
			return (Number)value;
		}

		if (value instanceof Boolean) {
			return ((Boolean)value) ? 1 : 0;
		}

		return new BigDecimal(value.toString().trim());
	}

	private static byte[] binary(Object value) {
		return (value instanceof byte[]) ? (byte[])value : text(value).getBytes(StandardCharsets.UTF_8);
	}

	private static String text(Object value) {
		return (value instanceof byte[]) ? new String((byte[])value, StandardCharsets.UTF_8) : value.toString();
	}

	private static LocalDateTime dateTime(Object value) {
		if (value instanceof DateFormatter) {
			value = ((DateFormatter)value).toDate();
		}

		if (value instanceof java.util.Date) {
			return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(((java.util.Date)value).getTime()), ZoneId.systemDefault());
		}

		return java.sql.Timestamp.valueOf(value.toString()).toLocalDateTime();
	}
}
