package TelmeTec;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The server side of the MySQL client/server protocol for one ClientSession: the greeting with its
 * scramble, the login (HandshakeResponse41 and SSLRequest), the commands, and the OK, ERR, EOF,
 * column definition and row packets of the answers. Statements run through MetadataProvider.
 */
class MySqlProtocolHandler {
	private static final String SERVER_VERSION = "5.7.0-TelmeTec";
	private static final int CHARSET_UTF8 = 33;
	private static final int CAP_CONNECT_WITH_DB = 8;
	private static final int SERVER_CAPABILITIES = PacketCodec.CAP_LONG_PASSWORD | PacketCodec.CAP_FOUND_ROWS | PacketCodec.CAP_LONG_FLAG
		| CAP_CONNECT_WITH_DB | PacketCodec.CAP_ODBC | PacketCodec.CAP_IGNORE_SPACE | PacketCodec.CAP_PROTOCOL_41 | PacketCodec.CAP_INTERACTIVE
		| PacketCodec.CAP_TRANSACTIONS | PacketCodec.CAP_SECURE_CONNECTION | PacketCodec.CAP_MULTI_RESULTS | PacketCodec.CAP_PS_MULTI_RESULTS
		| PacketCodec.CAP_PLUGIN_AUTH | PacketCodec.CAP_CONNECT_ATTRS | PacketCodec.CAP_PLUGIN_AUTH_LENENC;
	private static final Charset UTF8 = StandardCharsets.UTF_8;
	/** The answer to COM_SET_OPTION, which is an EOF packet. */
	private static final Object EOF_RESULT = new Object();

	private ClientSession session;
	private boolean ssl;
	private int capabilities = 0;
	private PropertyBag context;
	private MetadataProvider provider;
	private CharsetEntry charset;
	private Hashtable<Integer, PreparedQuery> statements = new Hashtable<Integer, PreparedQuery>();
	private int nextStatementId = 0;

	public MySqlProtocolHandler(boolean ssl, ClientSession session) throws PacketException {
		this.ssl = ssl;
		this.session = session;
		context = new PropertyBag(session);
		provider = new MetadataProvider();
		charset = CharsetEntry.findCharsetById(CHARSET_UTF8);

		try {
			provider.initialize(session, context);
		} catch (SqlException e) {
			throw new PacketException(CodecException.describe(e));
		}
	}

	public PropertyBag getContext() {
		return context;
	}

	public int getCapabilities() {
		return capabilities;
	}

	/**
	 * Fills header[0] with the payload length and header[1] with the sequence number. With fewer
	 * than 4 bytes the length is set so that the caller waits for more.
	 */
	public void readHeader(byte[] data, int[] header) throws PacketException {
		if (data.length < 4) {
			header[0] = data.length;
			header[1] = 0;
			return;
		}

		header[0] = (data[0] & 255) | (data[1] & 255) << 8 | (data[2] & 255) << 16;
		header[1] = data[3] & 255;

		if (header[0] > PacketCodec.MAX_PACKET_LENGTH) {
			throw new PacketException(Messages3.format("Invalid packet size."));
		}
	}

	/**
	 * HandshakeV10 with a fresh 20-byte scramble, which the session keeps for the login check.
	 */
	public byte[] buildGreeting(byte sequence, int connectionId) throws PacketException {
		byte[] scramble = new byte[20];
		SecureRandom random = new SecureRandom();

		for (int i = 0; i < scramble.length; i++) {
			scramble[i] = (byte)(33 + random.nextInt(94));
		}

		session.setScramble(scramble);
		int caps = SERVER_CAPABILITIES | (ssl ? PacketCodec.CAP_SSL : 0);

		try {
			PacketWriter w = new PacketWriter();
			w.writeByte(10);
			PacketCodec.writeNullTerminatedString(w, SERVER_VERSION, UTF8);
			w.writeInt32(connectionId);
			w.writeBytes(java.util.Arrays.copyOf(scramble, 8));
			w.writeByte(0);
			w.writeInt16(caps);
			w.writeByte(CHARSET_UTF8);
			w.writeInt16(PacketCodec.STATUS_AUTOCOMMIT);
			w.writeInt16(caps >>> 16);
			w.writeByte(21);
			w.writeBytes(new byte[10]);
			w.writeBytes(java.util.Arrays.copyOfRange(scramble, 8, 20));
			w.writeByte(0);
			PacketCodec.writeNullTerminatedString(w, PacketCodec.AUTH_PLUGIN_NATIVE, UTF8);
			return PacketCodec.prependPacketHeader(w.toByteArray(), sequence);
		} catch (Exception e) {
			throw new PacketException(CodecException.describe(e));
		}
	}

	/**
	 * Reads an SSLRequest (returns false: the session upgrades to TLS and the login follows) or a
	 * HandshakeResponse41, whose user is authenticated by the session. A database named in the
	 * login becomes the current one; one the user may not use is refused.
	 */
	public boolean readLogin(byte[] packet) throws PacketException, ResponseException {
		String user;
		byte[] authResponse;
		String database = null;

		try {
			PacketReader r = new PacketBuffer(packet);
			r.skip(4);
			capabilities = r.readInt32();
			r.readInt32();
			r.readByte();
			r.skip(23);

			if (!r.hasRemaining() && (capabilities & PacketCodec.CAP_SSL) != 0) {
				return false;
			}

			user = PacketCodec.readNullTerminatedString(r, UTF8, 1);

			if ((capabilities & PacketCodec.CAP_PLUGIN_AUTH_LENENC) != 0) {
				authResponse = r.readBytes((int)PacketCodec.readLengthEncodedInt(r));
			} else if ((capabilities & PacketCodec.CAP_SECURE_CONNECTION) != 0) {
				authResponse = r.readBytes(r.readByte());
			} else {
				authResponse = PacketCodec.readNullTerminatedString(r, UTF8, 1).getBytes(UTF8);
			}

			if ((capabilities & CAP_CONNECT_WITH_DB) != 0 && r.hasRemaining()) {
				database = PacketCodec.readNullTerminatedString(r, UTF8, 1);
			}
		} catch (Exception e) {
			throw new PacketException(CodecException.describe(e));
		}

		session.authenticate(database, user, null, authResponse, session.getScramble());

		if (!StringUtil.isEmpty(database)) {
			ResponseInfo refused = useDatabase(database);

			if (refused != null) {
				throw new ResponseException(refused);
			}
		}

		return true;
	}

	public byte[] buildOk(byte sequence, boolean moreResults, PropertyBag ctx) {
		OkPacket ok = new OkPacket();
		ok.status = (short)(moreResults ? PacketCodec.STATUS_MORE_RESULTS : 0);
		return okPacket(ok, sequence);
	}

	public byte[] buildError(byte sequence, ResponseInfo response, PropertyBag ctx) {
		try {
			PacketWriter w = new PacketWriter();
			w.writeByte(255);
			w.writeInt16(response.getCode());
			w.writeString("#" + response.getSqlState(), UTF8);
			w.writeString(StringUtil.defaultIfNull(response.getMessage(), ""), UTF8);
			return PacketCodec.prependPacketHeader(w.toByteArray(), sequence);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Runs one command packet. Failed statements give a ResponseInfo answer; only a packet that
	 * cannot be read throws.
	 */
	public CommandResult execute(byte[] packet, PropertyBag ctx) throws PacketException {
		if (packet.length < 5) {
			throw new PacketException(Messages3.format("Invalid packet header."));
		}

		int command = packet[4] & 255;
		String text = new String(packet, 5, packet.length - 5, UTF8);

		try {
			switch (command) {
				case 1:
					return new CommandResult(command, "", null);
				case 2: {
					ResponseInfo refused = useDatabase(text);
					return new CommandResult(command, text, refused != null ? refused : new OkPacket());
				}
				case 3:
					return new CommandResult(command, text, runStatement(text, new ArrayList<Param>()));
				case 4: {
					String table = text.indexOf(0) >= 0 ? text.substring(0, text.indexOf(0)) : text;
					return new CommandResult(command, table, provider.listFields(table, charset));
				}
				case 14:
					return new CommandResult(command, "", new OkPacket());
				case 22:
					return new CommandResult(command, text, prepare(text));
				case 23:
					return executePrepared(packet);
				case 25: {
					PacketReader r = new PacketBuffer(packet);
					r.skip(5);
					statements.remove(Integer.valueOf(r.readInt32()));
					return new CommandResult(command, "", null);
				}
				case 26:
					return new CommandResult(command, "", new OkPacket());
				case 27:
					return new CommandResult(command, "", EOF_RESULT);
				default:
					return new CommandResult(command, "", ResponseInfo.COMMAND_FAILED);
			}
		} catch (SqlException e) {
			return new CommandResult(command, text, ResponseInfo.QUERY_FAILED.withMessage(e.getMessage()));
		} catch (Exception e) {
			throw new PacketException(CodecException.describe(e));
		}
	}

	/**
	 * The packets of an answer, numbered from the given sequence; none for a command without
	 * an answer.
	 */
	public byte[] buildResult(byte sequence, CommandResult result, PropertyBag ctx) throws PacketException {
		Object answer = (result == null) ? null : result.getResult();

		if (answer == null) {
			return null;
		}

		session.sendObject(answer);

		try {
			Packets out = new Packets(sequence);

			if (answer instanceof OkPacket) {
				return okPacket((OkPacket)answer, sequence);
			} else if (answer instanceof ResponseInfo) {
				return buildError(sequence, (ResponseInfo)answer, ctx);
			} else if (answer == EOF_RESULT) {
				out.add(eofPayload());
			} else if (answer instanceof ResultSetPacket) {
				writeResultSet(out, (ResultSetPacket)answer, result.getCommand() == 23);
			} else if (answer instanceof FieldList) {
				for (ResultColumn column : ((FieldList)answer).getColumns()) {
					out.add(columnDefinition(column, context.getDatabase(), false, true));
				}

				out.add(eofPayload());
			} else if (answer instanceof PreparedOkPacket) {
				PreparedOkPacket prepared = (PreparedOkPacket)answer;
				PacketWriter w = new PacketWriter();
				w.writeByte(0);
				w.writeInt32(prepared.statementId);
				w.writeInt16(0);
				w.writeInt16(prepared.paramCount);
				w.writeByte(0);
				w.writeInt16(0);
				out.add(w.toByteArray());

				for (int i = 0; i < prepared.paramCount; i++) {
					out.add(columnDefinition(new ResultColumn("?", "", "", "?", "", CHARSET_UTF8, 0, 253, 0, 0), "", true, false));
				}

				if (prepared.paramCount > 0) {
					out.add(eofPayload());
				}
			} else {
				throw new PacketException(Messages3.format("Unsupported result."));
			}

			return out.toByteArray();
		} catch (PacketException e) {
			throw e;
		} catch (Exception e) {
			throw new PacketException(CodecException.describe(e));
		}
	}

	public void release() {
		statements.clear();
	}

	/**
	 * Makes a database the current one, or gives the error for a database the user may not use.
	 */
	private ResponseInfo useDatabase(String name) {
		Database2 db = session.findColumn(name);

		if (db == null) {
			return ResponseInfo.UNKNOWN_DATABASE.withMessage(Messages3.format("Unknown database '{0}'", new Object[] { name }));
		}

		context.setDatabase(db.getName());
		return null;
	}

	private Object runStatement(String sql, List<Param> params) throws SqlException {
		GraphQuery query;

		try {
			query = GraphQuery.parse(sql);
		} catch (Exception e) {
			return ResponseInfo.errorBuilder.build(CodecException.describe(e));
		}

		if (query.getStatement() instanceof AccountStatement) {
			return provider.execute((AccountStatement)query.getStatement());
		}

		if ("USE".equals(query.getStatement().getCommandType())) {
			ResponseInfo refused = useDatabase(query.getTableName());
			return refused != null ? refused : new OkPacket();
		}

		return provider.execute(query, params, charset);
	}

	private PreparedOkPacket prepare(String sql) {
		int count = 0;
		char quote = 0;

		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);

			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'' || c == '"' || c == '`') {
				quote = c;
			} else if (c == '?') {
				count++;
			}
		}

		int id;

		synchronized (statements) {
			id = ++nextStatementId;
			statements.put(Integer.valueOf(id), new PreparedQuery(sql, count));
		}

		return new PreparedOkPacket(id, count);
	}

	/**
	 * COM_STMT_EXECUTE: statement id, flags, iteration count, then for parameters the null bitmap,
	 * the new-types flag with the types, and the binary values.
	 */
	private CommandResult executePrepared(byte[] packet) throws Exception {
		PacketReader r = new PacketBuffer(packet);
		r.skip(5);
		int id = r.readInt32();
		r.skip(5);
		PreparedQuery prepared = statements.get(Integer.valueOf(id));

		if (prepared == null) {
			return new CommandResult(23, "", ResponseInfo.QUERY_FAILED.withMessage(Messages3.format("Unknown prepared statement handler ({0}) given to EXECUTE.", new Object[] { "" + id })));
		}

		List<Param> params = new ArrayList<Param>();

		if (prepared.paramCount > 0) {
			byte[] nulls = r.readBytes((prepared.paramCount + 7) / 8);

			if (r.readByte() == 1) {
				for (int i = 0; i < prepared.paramCount; i++) {
					prepared.types[i] = r.readInt16();
				}
			}

			for (int i = 0; i < prepared.paramCount; i++) {
				boolean isNull = (nulls[i / 8] & (1 << (i % 8))) != 0;
				params.add(new Param(null, isNull ? null : readBinaryValue(r, prepared.types[i])));
			}
		}

		return new CommandResult(23, prepared.sql, runStatement(prepared.sql, params));
	}

	private static Object readBinaryValue(PacketReader r, int type) throws Exception {
		boolean unsigned = (type & 0x8000) != 0;

		switch (type & 255) {
			case 1:
				return unsigned ? r.readByte() : (int)(byte)r.readByte();
			case 2:
			case 13:
				return unsigned ? r.readInt16() : (int)(short)r.readInt16();
			case 3:
			case 9:
				return unsigned ? (long)r.readInt32() & 0xffffffffL : (long)r.readInt32();
			case 8:
				return r.readInt64();
			case 4:
				return Float.intBitsToFloat(r.readInt32());
			case 5:
				return Double.longBitsToDouble(r.readInt64());
			case 6:
				return null;
			case 7:
			case 10:
			case 12: {
				int len = r.readByte();
				int[] v = new int[7];

				if (len >= 4) {
					v[0] = r.readInt16();
					v[1] = r.readByte();
					v[2] = r.readByte();
				}

				if (len >= 7) {
					v[3] = r.readByte();
					v[4] = r.readByte();
					v[5] = r.readByte();
				}

				if (len >= 11) {
					v[6] = r.readInt32();
				}

				return String.format("%04d-%02d-%02d %02d:%02d:%02d", v[0], v[1], v[2], v[3], v[4], v[5]) + (len >= 11 ? String.format(".%06d", v[6]) : "");
			}
			case 11: {
				int len = r.readByte();
				String sign = "";
				long hours = 0;
				int minutes = 0;
				int seconds = 0;

				if (len >= 8) {
					sign = r.readByte() == 1 ? "-" : "";
					hours = 24L * r.readInt32() + r.readByte();
					minutes = r.readByte();
					seconds = r.readByte();
				}

				if (len >= 12) {
					r.skip(4);
				}

				return String.format("%s%02d:%02d:%02d", sign, hours, minutes, seconds);
			}
			default:
				return PacketCodec.readLengthEncodedString(r, UTF8);
		}
	}

	/**
	 * Column count, column definitions, EOF, the rows and EOF. Rows are text rows, or binary rows
	 * for a prepared statement, where every column is sent as a string.
	 */
	private void writeResultSet(Packets out, ResultSetPacket rs, boolean binary) throws Exception {
		ResultColumn[] columns = rs.getColumns();
		PacketWriter w = new PacketWriter();
		PacketCodec.writeLengthEncodedInt(w, columns.length);
		out.add(w.toByteArray());

		for (ResultColumn column : columns) {
			out.add(columnDefinition(column, rs.getDatabase(), binary, false));
		}

		out.add(eofPayload());
		Object[] values = new Object[columns.length];

		if (rs.getRecordSet() != null) {
			RecordSet recordSet = rs.getRecordSet();

			try {
				while (recordSet.next()) {
					for (int i = 0; i < columns.length; i++) {
						values[i] = recordSet.getValue(i);
					}

					out.add(row(values, binary));
				}
			} finally {
				recordSet.close();
			}
		} else {
			Vector rows = rs.getRows();

			for (int j = 0; rows != null && j < rows.size(); j++) {
				AuthContext row = (AuthContext)rows.get(j);

				for (int i = 0; i < columns.length; i++) {
					values[i] = row.get(columns[i].getColumnName());
				}

				out.add(row(values, binary));
			}
		}

		out.add(eofPayload());
	}

	private static byte[] row(Object[] values, boolean binary) throws Exception {
		PacketWriter w = new PacketWriter();

		if (binary) {
			byte[] nulls = new byte[(values.length + 9) / 8];

			for (int i = 0; i < values.length; i++) {
				if (values[i] == null) {
					nulls[(i + 2) / 8] |= (byte)(1 << ((i + 2) % 8));
				}
			}

			w.writeByte(0);
			w.writeBytes(nulls);
		}

		for (Object value : values) {
			if (value == null) {
				if (!binary) {
					w.writeByte(251);
				}
			} else if (value instanceof byte[]) {
				PacketCodec.writeLengthEncodedInt(w, ((byte[])value).length);
				w.writeBytes((byte[])value);
			} else {
				PacketCodec.writeLengthEncodedString(w, text(value), UTF8);
			}
		}

		return w.toByteArray();
	}

	private static String text(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean)value) ? "1" : "0";
		} else if (value instanceof java.sql.Time) {
			return new SimpleDateFormat("HH:mm:ss").format((Date)value);
		} else if (value instanceof java.sql.Date) {
			return new SimpleDateFormat("yyyy-MM-dd").format((Date)value);
		} else if (value instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date)value);
		}

		return value.toString();
	}

	/**
	 * ColumnDefinition41. In binary results every column is a VAR_STRING; COM_FIELD_LIST adds
	 * the (unknown) default value.
	 */
	private static byte[] columnDefinition(ResultColumn column, String database, boolean asString, boolean withDefault) throws Exception {
		PacketWriter w = new PacketWriter();
		PacketCodec.writeLengthEncodedString(w, "def", UTF8);
		PacketCodec.writeLengthEncodedString(w, StringUtil.defaultIfNull(database, ""), UTF8);
		PacketCodec.writeLengthEncodedString(w, StringUtil.defaultIfNull(column.getTableName(), ""), UTF8);
		PacketCodec.writeLengthEncodedString(w, StringUtil.defaultIfNull(column.getOriginalTableName(), ""), UTF8);
		PacketCodec.writeLengthEncodedString(w, StringUtil.defaultIfNull(column.getName(), ""), UTF8);
		PacketCodec.writeLengthEncodedString(w, StringUtil.defaultIfNull(column.getOriginalName(), ""), UTF8);
		w.writeByte(12);
		w.writeInt16(column.getCharsetId());
		w.writeInt32(column.getLength());
		w.writeByte(asString ? 253 : column.getType());
		w.writeInt16(column.getFlags());
		w.writeByte(column.getDecimals());
		w.writeInt16(0);

		if (withDefault) {
			w.writeByte(251);
		}

		return w.toByteArray();
	}

	private static byte[] eofPayload() throws IOException {
		PacketWriter w = new PacketWriter();
		w.writeByte(254);
		w.writeInt16(0);
		w.writeInt16(PacketCodec.STATUS_AUTOCOMMIT);
		return w.toByteArray();
	}

	private static byte[] okPacket(OkPacket ok, byte sequence) {
		try {
			PacketWriter w = new PacketWriter();
			w.writeByte(0);
			PacketCodec.writeLengthEncodedInt(w, ok.affectedRows);
			PacketCodec.writeLengthEncodedInt(w, ok.lastInsertId);
			w.writeInt16(PacketCodec.STATUS_AUTOCOMMIT | ok.status);
			w.writeInt16(ok.warnings);

			if (!StringUtil.isEmpty(ok.message)) {
				w.writeString(ok.message, UTF8);
			}

			return PacketCodec.prependPacketHeader(w.toByteArray(), sequence);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The packets of one answer, each with its header and the next sequence number.
	 */
	private static class Packets {
		private java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		private byte sequence;

		Packets(byte sequence) {
			this.sequence = sequence;
		}

		void add(byte[] payload) throws IOException {
			bytes.write(PacketCodec.prependPacketHeader(payload, sequence++));
		}

		byte[] toByteArray() {
			return bytes.toByteArray();
		}
	}

	/**
	 * A prepared statement: its SQL, its parameter count and the parameter types last bound.
	 */
	private static class PreparedQuery {
		String sql;
		int paramCount;
		int[] types;

		PreparedQuery(String sql, int paramCount) {
			this.sql = sql;
			this.paramCount = paramCount;
			this.types = new int[paramCount];

			for (int i = 0; i < paramCount; i++) {
				types[i] = 253;
			}
		}
	}
}
