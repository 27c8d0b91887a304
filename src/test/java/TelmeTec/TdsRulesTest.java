package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;

import org.junit.jupiter.api.Test;

/**
 * The rules the TDS server rests on: SQL types to TDS types, the collation bytes and the session
 * option table.
 */
class TdsRulesTest {
	private static final long TDS74 = 0x04000074L;
	private static final long TDS72 = 0x02000972L;

	private static DataTypes map(int sqlType, long version, int length, int precision, int scale, boolean nullable) {
		return SqlTypeMapper.typeFor(sqlType, version, length, (byte)precision, (byte)scale, nullable);
	}

	@Test
	void sqlTypesMapToTdsTypes() throws Exception {
		// strings up to 4000 characters are varchar of that length, longer ones text
		DataTypes varchar = map(Types.VARCHAR, TDS74, 4000, 0, 0, true);
		assertEquals("BIGVARCHRTYPE 4000", SqlTypeMapper.typeName(varchar.typeCode) + " " + varchar.length);
		assertEquals("TEXTTYPE", SqlTypeMapper.typeName(map(Types.VARCHAR, TDS74, 4001, 0, 0, true).typeCode));
		// nullable numbers take the N types of their width, others the fixed types
		assertEquals("INTNTYPE 8", SqlTypeMapper.typeName(map(Types.BIGINT, TDS74, 0, 0, 0, true).typeCode) + " " + map(Types.BIGINT, TDS74, 0, 0, 0, true).length);
		assertEquals("INT4TYPE", SqlTypeMapper.typeName(map(Types.INTEGER, TDS74, 0, 0, 0, false).typeCode));
		assertEquals("FLTNTYPE 8", SqlTypeMapper.typeName(map(Types.DOUBLE, TDS74, 0, 0, 0, true).typeCode) + " " + map(Types.DOUBLE, TDS74, 0, 0, 0, true).length);
		assertEquals("BITTYPE", SqlTypeMapper.typeName(map(Types.BOOLEAN, TDS74, 0, 0, 0, false).typeCode));
		// a decimal's length follows its precision
		DataTypes decimal = map(Types.DECIMAL, TDS74, 0, 12, 2, true);
		assertEquals("DECIMALNTYPE 9 12 2", SqlTypeMapper.typeName(decimal.typeCode) + " " + decimal.length + " " + decimal.precision + " " + decimal.scale);
		assertEquals(17, map(Types.DECIMAL, TDS74, 0, 38, 0, true).length);
		// time needs TDS 7.3; older clients get a datetime
		assertEquals("TIMENTYPE 5", SqlTypeMapper.typeName(map(Types.TIME, TDS74, 0, 0, 7, true).typeCode) + " " + map(Types.TIME, TDS74, 0, 0, 7, true).length);
		assertEquals("DATETIMNTYPE", SqlTypeMapper.typeName(map(Types.TIME, TDS72, 0, 0, 7, true).typeCode));
		// any other type is sent as varchar of half its length
		assertEquals(50, map(Types.CHAR, TDS74, 100, 0, 0, true).length);
		ProtocolException unknown = assertThrows(ProtocolException.class, () -> SqlTypeMapper.typeName((byte)1));
		assertEquals("Unknown data type: 0x1.", unknown.getMessage());
	}

	@Test
	void collationBytesDecodeToLocaleFlagsSortIdAndCodePage() throws Exception {
		byte[] bytes = new OptionTable().findOption("collationname").getDataType().collationBytes;
		assertArrayEquals(new byte[] { 9, 4, (byte)0xD0, 0, 0x34 }, bytes);
		ArchiveEntry collation = new ArchiveEntry("COLLATIONNAME", 38735446068L);
		assertArrayEquals(bytes, collation.getHeaderBytes());
		// LCID 0x409 (en-US), ignore case, kana and width, version 0, sort id 52: Latin1 CI_AS
		assertEquals(0x409, collation.getChecksum());
		assertEquals(0x0D, collation.getFlags());
		assertEquals(0, collation.getFlagsHigh());
		assertEquals(0x34, collation.getFlagsExt());
		assertArrayEquals(new byte[] { (byte)0xE9, (byte)0x80 }, collation.encodeName("é€"));
		assertEquals("é€", collation.decodeName(new byte[] { 0, (byte)0xE9, (byte)0x80 }, 1, 2));
		// other locales take their own code page: Russian 1251, Japanese 932, Taiwan's Big5
		assertArrayEquals(new byte[] { (byte)0xC6 }, new ArchiveEntry("", 0x1904D00000L).encodeName("Ж"));
		assertEquals(2, new ArchiveEntry("", 0x1104D00000L).encodeName("日").length);
		assertEquals("中", new ArchiveEntry("", 0x0404D00000L).decodeName(new byte[] { (byte)0xA4, (byte)0xA4 }, 0, 2));
	}

	@Test
	void optionTableSwitchesKnownOptionsAndRefusesOthers() throws Exception {
		OptionTable options = new OptionTable();
		assertEquals(185, options.applyOption("xact_abort", "on"));
		assertEquals(Boolean.TRUE, options.findOption("XACT_ABORT").getValue());
		assertEquals(186, options.applyOption("NO_BROWSETABLE", "yes"));
		assertEquals(Boolean.FALSE, options.findOption("no_browsetable").getValue());
		assertEquals(249, options.applyOption("CollationName", "Latin1_General_CI_AS"));
		assertNull(options.findOption("COLLATIONNAME").getValue());
		ProtocolException e = assertThrows(ProtocolException.class, () -> options.applyOption("TEXTSIZE", "100"));
		assertEquals("Unknown option.", e.getMessage());
		assertNull(options.findOption("ANSI_NULLS"));
	}

	@Test
	void doneCountsRowsInEightBytesFromTds72() {
		PacketBuffer buffer = new PacketBuffer();
		PacketWriter.writeTrailer(buffer, 0x01000071L, (short)16, (short)193, 3);
		assertArrayEquals(new byte[] { (byte)0xFD, 16, 0, (byte)193, 0, 3, 0, 0, 0 }, buffer.getBytes());
		buffer.reset();
		PacketWriter.writeTrailer(buffer, TDS72, (short)16, (short)193, 3);
		assertEquals(13, buffer.getBytes().length);
	}

	@Test
	void binaryMoneyAndGuidValuesAreWritten() throws Exception {
		PacketBuffer buffer = new PacketBuffer();
		PacketWriter.writeValue(buffer, TDS74, (byte)-91, null, (short)8000, (short)0, (short)0, new byte[] { 1, 2 });
		PacketWriter.writeValue(buffer, TDS74, (byte)110, null, (short)8, (short)0, (short)0, 1.5);
		PacketWriter.writeValue(buffer, TDS74, (byte)36, null, (short)16, (short)0, (short)0, "00112233-4455-6677-8899-aabbccddeeff");
		assertArrayEquals(new byte[] { 2, 0, 1, 2, 8, 0, 0, 0, 0, (byte)0x98, 0x3A, 0, 0, 16, 0x33, 0x22, 0x11, 0, 0x55, 0x44, 0x77, 0x66,
			(byte)0x88, (byte)0x99, (byte)0xAA, (byte)0xBB, (byte)0xCC, (byte)0xDD, (byte)0xEE, (byte)0xFF }, buffer.getBytes());
	}

	@Test
	void imageColumnNamesItsTableInOnePartBeforeTds72() throws Exception {
		PacketBuffer buffer = new PacketBuffer();
		PacketWriter.writeColumn(buffer, 0x01000071L, new String[] { "dbo", "T" }, "c", 0, (byte)34, (short)0, (byte)0, (byte)0, (short)0, null);
		byte[] bytes = buffer.getBytes();
		assertEquals(24, bytes.length);
		assertEquals("dbo.T", new String(bytes, 11, 10, java.nio.charset.StandardCharsets.UTF_16LE));
	}
}
