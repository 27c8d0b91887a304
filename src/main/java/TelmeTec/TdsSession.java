package TelmeTec;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One TDS client of a TdsServer: the PRELOGIN and LOGIN7 exchange against the server's users and
 * databases, SQL batches and RPC calls, answered with LOGINACK, ENVCHANGE, COLMETADATA, ROW,
 * DONE, ERROR and INFO tokens (and RETURNVALUE and the procedure tokens for calls). Statements run through the engine as the
 * ClientSession's do, on its per-database connections.
 */
public class TdsSession extends ClientSession implements ProtocolChannel {
	private static final int HEADER = 8;
	private static final long TDS74 = 0x04000074L;
	private static final long TDS72 = 0x02000972L;
	private static final short DONE_ERROR = 2;
	private static final short DONE_ATTN = 32;
	private static final String SERVER_NAME = "TelmeTec";
	private static final Pattern SET_OPTION = Pattern.compile("(?is)\\s*SET\\s+(\\w+)\\s+(\\w+)\\s*;?\\s*");

	/** The client's TDS version (see ProtocolChannel.getIdentifier). */
	long id = TDS74;
	private ByteArrayOutputStream input = new ByteArrayOutputStream();
	private ByteArrayOutputStream message = new ByteArrayOutputStream();
	private ByteArrayOutputStream output = new ByteArrayOutputStream();
	private int packetSize = 4096;
	private byte packetId = 0;
	private String database;
	private boolean loggedIn = false;
	private volatile boolean attention = false;
	/** Answers the received messages in order, so that the reader can take an attention meanwhile. */
	private final ExecutorService running = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "tds-answer");
		t.setDaemon(true);
		return t;
	});
	private ContinuationState continuation;
	private OptionTable options = new OptionTable();
	private ArchiveEntry collation;
	/** The statements of sp_prepare and sp_prepexec by handle: the text and the parameter declarations. */
	private Hashtable<Object, String[]> prepared = new Hashtable<Object, String[]>();
	private int lastHandle = 0;

	public TdsSession(TdsServer server, Socket socket, String id) {
		super(server, socket, id);
		byte[] bytes = options.findOption("COLLATIONNAME").getDataType().collationBytes;
		collation = new ArchiveEntry("COLLATIONNAME", new BigInteger(1, bytes).longValue());
	}

	/** The client speaks first (PRELOGIN), so nothing is pending when the socket opens. */
	@Override
	public void flushPending() {
	}

	/**
	 * Frames the received bytes into packets and the packets into messages; each whole message
	 * is answered in turn on the answering thread, so an attention that comes meanwhile cancels
	 * the statement under way. An attention packet is answered by a DONE with the attention bit.
	 */
	@Override
	public void onDataReceived(byte[] data, boolean flag) {
		synchronized (lock) {
			host.logBytes(getId(), data);
			input.write(data, 0, data.length);
			byte[] buffered = input.toByteArray();
			int at = 0;

			while (buffered.length - at >= HEADER) {
				int length = ((buffered[at + 2] & 255) << 8) | (buffered[at + 3] & 255);

				if (length < HEADER || buffered.length - at < length) {
					break;
				}

				int type = buffered[at];
				boolean last = (buffered[at + 1] & 1) != 0;
				message.write(buffered, at + HEADER, length - HEADER);
				at += length;

				if (type == 6) {
					attention = true;
					message.reset();
					running.execute(() -> done(new PacketBuffer(), DONE_ATTN, (short)0, 0));
				} else if (last) {
					byte[] payload = message.toByteArray();
					message.reset();
					attention = false;
					running.execute(() -> answer(type, payload));
				}
			}

			input.reset();
			input.write(buffered, at, buffered.length - at);
		}
	}

	/** The answer under way is finished before the session is closed. */
	@Override
	public void onDisconnect(int status, String msg) {
		running.shutdown();

		try {
			running.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
		}

		super.onDisconnect(status, msg);
	}

	private void answer(int type, byte[] payload) {
		try {
			if (type == 0x12) {
				prelogin();
			} else if (type == 0x10) {
				login(payload);
			} else if (!loggedIn) {
				throw new ProtocolException(0, Messages3.format("Login required."));
			} else if (type == 1) {
				int start = (id >= TDS72) ? readInt(payload, 0) : 0;
				run(new String(payload, start, payload.length - start, StandardCharsets.UTF_16LE), new ArrayList<Param>(), null);
			} else if (type == 3) {
				call(payload);
			} else {
				throw new ProtocolException(0, Messages3.format("Unsupported packet type {0}.", new Object[] { "" + type }));
			}
		} catch (Exception e) {
			fail(50000, 16, CodecException.describe(e));
		}
	}

	/** Answers with an ERROR token and a DONE with the error bit. */
	private void fail(int number, int severity, String text) {
		PacketBuffer buffer = new PacketBuffer();
		message(buffer, (byte)0xAA, number, severity, text);
		done(buffer, DONE_ERROR, (short)0, 0);
	}

	/** PRELOGIN: the version, no encryption (the client may go on without it), no instance, no MARS. */
	private void prelogin() {
		byte[][] values = { { 16, 0, 3, (byte)0xE8, 0, 0 }, { 2 }, { 0 }, {}, { 0 } };
		PacketBuffer buffer = new PacketBuffer();
		int offset = values.length * 5 + 1;

		for (int i = 0; i < values.length; i++) {
			buffer.writeBytes(new byte[] { (byte)i, (byte)(offset >>> 8), (byte)offset, 0, (byte)values[i].length });
			offset += values[i].length;
		}

		buffer.writeByte((byte)0xFF);

		for (byte[] value : values) {
			buffer.writeBytes(value);
		}

		write((short)4, buffer.getBytes(), 1);
	}

	/**
	 * LOGIN7: the user and password are checked as the MySQL login checks them, then the
	 * database asked for (or the user's first) becomes the current one.
	 */
	private void login(byte[] payload) throws Exception {
		id = Math.min(TDS74, ((payload[4] & 255L) << 24) | ((payload[5] & 255) << 16) | ((payload[6] & 255) << 8) | (payload[7] & 255));
		packetSize = Math.max(512, Math.min(32767, readInt(payload, 8)));
		String user = field(payload, 40);
		byte[] password = Arrays.copyOfRange(payload, readShort(payload, 44), readShort(payload, 44) + 2 * readShort(payload, 46));

		for (int i = 0; i < password.length; i++) {
			int b = (password[i] & 255) ^ 0xA5;
			password[i] = (byte)((b << 4) | (b >>> 4));
		}

		String requested = field(payload, 68);
		byte[] scramble = new byte[20];
		new SecureRandom().nextBytes(scramble);
		PacketBuffer buffer = new PacketBuffer();

		try {
			authenticate(requested, user, null, nativeResponse(new String(password, StandardCharsets.UTF_16LE), scramble), scramble);
		} catch (ResponseException e) {
			fail(18456, 14, Messages3.format("Login failed for user '{0}'.", new Object[] { user }));
			return;
		}

		String[] allowed = getColumnNames();
		String name = !StringUtil.isEmpty(requested) ? requested : allowed.length > 0 ? allowed[0] : "";
		Database2 db = findColumn(name);

		if (db == null && !StringUtil.isEmpty(name)) {
			fail(4060, 11, Messages3.format("Cannot open database \"{0}\" requested by the login. The login failed.", new Object[] { name }));
			return;
		}

		PacketBuffer ack = new PacketBuffer();
		ack.writeByte((byte)1);
		ack.writeInt32((int)id);
		ack.writeText(SERVER_NAME, false);
		ack.writeBytes(new byte[] { 16, 0, 3, (byte)0xE8 });
		buffer.writeByte((byte)0xAD);
		buffer.writeCount(ack.size());
		buffer.writeBytes(ack.getBytes());
		PacketBuffer change = new PacketBuffer();
		change.writeByte((byte)7);
		change.writeByte((byte)collation.getHeaderBytes().length);
		change.writeBytes(collation.getHeaderBytes());
		change.writeByte((byte)0);
		envChange(buffer, change);
		change.reset();
		change.writeByte((byte)4);
		change.writeText("" + packetSize, false);
		change.writeText("" + packetSize, false);
		envChange(buffer, change);

		if (db != null) {
			changeDatabase(buffer, db.getName());
		}

		loggedIn = true;
		done(buffer, (short)0, (short)0, 0);
	}

	/** The answer of mysql_native_password to the scramble, for the password the client gave. */
	private static byte[] nativeResponse(String password, byte[] scramble) throws Exception {
		if (password.length() == 0) {
			return new byte[0];
		}

		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		byte[] hash = sha.digest(password.getBytes(StandardCharsets.UTF_8));
		byte[] twice = sha.digest(hash);
		sha.update(scramble);
		byte[] mask = sha.digest(twice);

		for (int i = 0; i < hash.length; i++) {
			hash[i] ^= mask[i];
		}

		return hash;
	}

	/**
	 * One statement of a batch or, with the output values to return (or none), of a call: a SET
	 * of a session option, USE, the user name procedure or a statement that the engine runs.
	 */
	private void run(String sql, List<Param> params, byte[] returnValue) throws Exception {
		Matcher set = SET_OPTION.matcher(sql);

		if (set.matches()) {
			done(new PacketBuffer(), (short)0, options.applyOption(set.group(1), set.group(2)), 0);
			return;
		}

		SqlText query = SqlText.of(sql.trim());

		if ("USE".equals(query.getStatement().getCommandType())) {
			Database2 db = findColumn(query.getTableName());

			if (db == null) {
				fail(911, 16, Messages3.format("Database '{0}' does not exist. Make sure that the name is entered correctly.", new Object[] { query.getTableName() }));
				return;
			}

			PacketBuffer buffer = new PacketBuffer();
			changeDatabase(buffer, db.getName());
			done(buffer, (short)0, (short)0, 0);
		} else if (query.getCall() != null && "sp_oledb_ro_usrname".equalsIgnoreCase(query.getCall().getProcedureName())) {
			new UserNameHandler(this).execute(this, query, null);
		} else {
			new Batch(params, returnValue).execute(this, query, null);
		}
	}

	/**
	 * RPC: sp_executesql (procedure id 10) with its statement, the declarations of its
	 * parameters and their values; sp_prepare (11) and sp_prepexec (13), which keep the
	 * statement under a handle that they return, sp_execute (12) of a handle and sp_unprepare (15).
	 * A procedure called by name runs as EXEC with its named values.
	 */
	private void call(byte[] payload) throws Exception {
		PacketReader r = new PacketReader(payload);
		r.skip((id >= TDS72) ? readInt(payload, 0) : 0);
		int nameLength = r.readInt16();
		String procedure = (nameLength == 0xFFFF) ? "" + r.readInt16() : r.readString(2 * nameLength, StandardCharsets.UTF_16LE);
		r.readInt16();
		List<Object[]> values = new ArrayList<Object[]>();

		while (r.hasRemaining()) {
			String name = r.readString(2 * r.readByte(), StandardCharsets.UTF_16LE);
			r.readByte();
			values.add(new Object[] { name, readValue(r) });
		}

		int first = procedure.equals("10") ? 2 : procedure.equals("12") ? 1 : 3;
		String[] statement;
		PacketBuffer buffer = new PacketBuffer();

		if (nameLength != 0xFFFF) {
			statement = new String[] { "EXEC " + procedure, null };
			first = 0;
		} else if (values.size() < (procedure.matches("1[13]") ? 3 : 1) || !procedure.matches("1[0-35]")) {
			fail(2812, 16, Messages3.format("Could not find stored procedure '{0}'.", new Object[] { procedure }));
			return;
		} else if (procedure.equals("10")) {
			statement = new String[] { (String)values.get(0)[1], (values.size() > 1) ? (String)values.get(1)[1] : null };
		} else if (procedure.equals("15")) {
			prepared.remove(values.get(0)[1]);
			done(buffer, (short)0, (short)0, 0);
			return;
		} else if (procedure.equals("12")) {
			statement = prepared.get(values.get(0)[1]);

			if (statement == null) {
				fail(8179, 16, Messages3.format("Could not find prepared statement with handle {0}.", new Object[] { "" + values.get(0)[1] }));
				return;
			}
		} else {
			statement = new String[] { (String)values.get(2)[1], (String)values.get(1)[1] };
			Integer handle = Integer.valueOf(++lastHandle);
			prepared.put(handle, statement);
			buffer.writeByte((byte)0xAC);
			buffer.writeCount(0);
			buffer.writeText((String)values.get(0)[0], false);
			buffer.writeByte((byte)1);
			buffer.writeBytes(new byte[(id >= TDS72) ? 6 : 4]);
			buffer.writeBytes(new byte[] { 38, 4 });
			PacketWriter.writeValue(buffer, id, (byte)38, collation, (short)4, (short)0, (short)0, handle);

			if (procedure.equals("11")) {
				new Batch(null, buffer.getBytes()).sendPacket(this, new PacketBuffer(), (short)0, 0);
				return;
			}
		}

		// "@P0 int,@P1 decimal(38,2)": the commas between the declarations
		String[] declared = (statement[1] == null) ? new String[0] : statement[1].split(",(?![^(]*\\))");
		List<Param> params = new ArrayList<Param>();

		for (int i = first; i < values.size(); i++) {
			String name = (String)values.get(i)[0];
			String declaredName = (i - first < declared.length) ? declared[i - first].trim().split("\\s+")[0] : name;
			params.add(new Param(name.length() > 0 ? name : declaredName, values.get(i)[1]));
		}

		run(statement[0], params, buffer.getBytes());
	}

	/** A parameter value of an RPC: its TYPE_INFO, then the value in that type. */
	private Object readValue(PacketReader r) throws Exception {
		int type = r.readByte();

		switch (type) {
			case 0x26: case 0x68: case 0x6D: case 0x6F: {
				r.readByte();
				int length = r.readByte();

				if (length == 0) {
					return null;
				}

				long bits = (length == 8) ? r.readInt64() : (length == 4) ? r.readInt32() & 0xFFFFFFFFL : (length == 2) ? (short)r.readInt16() : r.readByte();

				if (type == 0x6D) {
					return (length == 4) ? (double)Float.intBitsToFloat((int)bits) : Double.longBitsToDouble(bits);
				}

				if (type == 0x6F) {
					// days since 1900, then three-hundredths of a second
					return Timestamp.valueOf(LocalDateTime.of(1900, 1, 1, 0, 0).plusDays((int)bits).plusNanos((bits >>> 32) * 10000000 / 3));
				}

				if (type == 0x68) {
					return Boolean.valueOf(bits != 0);
				}

				return (length == 8) ? (Object)Long.valueOf(bits) : (Object)Integer.valueOf((int)bits);
			}
			case 0x6A: case 0x6C: {
				r.readByte();
				r.readByte();
				int scale = r.readByte();
				int length = r.readByte();

				if (length == 0) {
					return null;
				}

				int sign = r.readByte();
				byte[] magnitude = r.readBytes(length - 1);

				for (int i = 0; i < magnitude.length / 2; i++) {
					byte b = magnitude[i];
					magnitude[i] = magnitude[magnitude.length - 1 - i];
					magnitude[magnitude.length - 1 - i] = b;
				}

				BigDecimal value = new BigDecimal(new BigInteger(1, magnitude), scale);
				return (sign == 0) ? value.negate() : value;
			}
			case 0x28: case 0x2A: {
				// datetime2: time of day in units of the scale, then days since 0001-01-01
				int scale = (type == 0x2A) ? r.readByte() : 0;
				int length = r.readByte();

				if (length == 0) {
					return null;
				}

				long units = 0;

				for (int i = 0; i < length - 3; i++) {
					units |= (long)r.readByte() << (8 * i);
				}

				LocalDateTime day = LocalDate.of(1, 1, 1).plusDays(r.readInt24()).atStartOfDay();
				return (type == 0x28) ? (Object)java.sql.Date.valueOf(day.toLocalDate()) : Timestamp.valueOf(day.plusNanos(units * BigInteger.TEN.pow(9 - scale).longValue()));
			}
			case 0xE7: case 0xEF: case 0xA7: case 0xAF: {
				int max = r.readInt16();
				r.skip(5);
				byte[] bytes = (max == 0xFFFF) ? readChunks(r) : readShortBytes(r);
				return (bytes == null) ? null : (type >= 0xE7) ? new String(bytes, StandardCharsets.UTF_16LE) : collation.decodeName(bytes, 0, bytes.length);
			}
			default:
				throw new ProtocolException(20, ErrorMessages.unknownType((byte)type));
		}
	}

	private static byte[] readShortBytes(PacketReader r) throws Exception {
		int length = r.readInt16();
		return (length == 0xFFFF) ? null : r.readBytes(length);
	}

	/** A value of a (max) type: its total length, then chunks until one of length 0. */
	private static byte[] readChunks(PacketReader r) throws Exception {
		if (r.readInt64() == -1L) {
			return null;
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		for (int length = r.readInt32(); length != 0; length = r.readInt32()) {
			bytes.write(r.readBytes(length));
		}

		return bytes.toByteArray();
	}

	private void changeDatabase(PacketBuffer buffer, String name) {
		String old = (database == null) ? "" : database;
		database = name;
		PacketBuffer change = new PacketBuffer();
		change.writeByte((byte)1);
		change.writeText(name, false);
		change.writeText(old, false);
		envChange(buffer, change);
		message(buffer, (byte)0xAB, 5701, 0, Messages3.format("Changed database context to '{0}'.", new Object[] { name }));
	}

	private static void envChange(PacketBuffer buffer, PacketBuffer change) {
		buffer.writeByte((byte)0xE3);
		buffer.writeCount(change.size());
		buffer.writeBytes(change.getBytes());
	}

	/** An ERROR (0xAA) or INFO (0xAB) token. */
	private void message(PacketBuffer buffer, byte token, int number, int severity, String text) {
		PacketBuffer body = new PacketBuffer();
		body.writeInt32(number);
		body.writeByte((byte)1);
		body.writeByte((byte)severity);
		body.writeText(text, true);
		body.writeText(SERVER_NAME, false);
		body.writeText("", false);

		if (id >= TDS72) {
			body.writeInt32(1);
		} else {
			body.writeCount(1);
		}

		buffer.writeByte(token);
		buffer.writeCount(body.size());
		buffer.writeBytes(body.getBytes());
	}

	/** Ends the reply with a DONE token. */
	private void done(PacketBuffer buffer, short status, short command, int rowCount) {
		PacketWriter.writeTrailer(buffer, id, status, command, rowCount);
		write((short)4, buffer.getBytes(), 1);
	}

	private static int readShort(byte[] data, int at) {
		return (data[at] & 255) | (data[at + 1] & 255) << 8;
	}

	private static int readInt(byte[] data, int at) {
		return readShort(data, at) | readShort(data, at + 2) << 16;
	}

	/** A LOGIN7 text: its offset and its length in characters at the given place. */
	private static String field(byte[] data, int at) {
		return new String(data, readShort(data, at), 2 * readShort(data, at + 2), StandardCharsets.UTF_16LE);
	}

	@Override
	public long getIdentifier() {
		return id;
	}

	@Override
	public CharsetEncoding getCharsetEncoding() {
		return collation;
	}

	@Override
	public boolean isCancelled() {
		return attention;
	}

	@Override
	public boolean isEnabled() {
		return attention;
	}

	@Override
	public ContinuationState getContinuation() {
		return continuation;
	}

	@Override
	public void setContinuation(ContinuationState state) {
		continuation = state;
	}

	/**
	 * Adds the bytes to the reply and sends every full packet; status bit 1 sends the rest as the
	 * last packet of the message.
	 */
	@Override
	public void write(short type, byte[] data, int status) {
		output.write(data, 0, data.length);
		byte[] pending = output.toByteArray();
		int at = 0;
		boolean last = (status & 1) != 0;

		try {
			while (pending.length - at > packetSize - HEADER || (last && at <= pending.length)) {
				int length = Math.min(packetSize - HEADER, pending.length - at);
				boolean end = last && at + length == pending.length;
				byte[] packet = new byte[HEADER + length];
				packet[0] = (byte)type;
				packet[1] = (byte)(end ? 1 : 0);
				packet[2] = (byte)(packet.length >>> 8);
				packet[3] = (byte)packet.length;
				packet[4] = (byte)(cid >>> 8);
				packet[5] = (byte)cid;
				packet[6] = ++packetId;
				System.arraycopy(pending, at, packet, HEADER, length);
				send(packet);
				host.logOutgoingBytes(getId(), packet);
				at += length;

				if (end) {
					break;
				}
			}
		} catch (Exception e) {
			disconnect();
		}

		output.reset();
		output.write(pending, at, pending.length - at);
	}

	@Override
	public boolean writeAndCheck(short type, byte[] data, int status) {
		write(type, data, status);
		return attention;
	}

	@Override
	public AbstractConnection openConnection(String name) throws Exception {
		return lookupTable(StringUtil.isEmpty(name) ? database : name, getCurrentUser().getName());
	}

	@Override
	public OptionTable getOptions() {
		return options;
	}

	/**
	 * A statement run through the engine: its rows with their COLMETADATA and a DONE with the
	 * row count, or a DONE with the number of rows an INSERT, UPDATE or DELETE changed.
	 */
	static class Batch extends StatementBase {
		private List<Param> params;
		private byte[] returnValue;

		Batch(List<Param> params, byte[] returnValue) {
			this.params = params;
			this.returnValue = returnValue;
		}

		/** A call ends as a procedure does: DONEINPROC, RETURNSTATUS, its output values, DONEPROC. */
		@Override
		public void sendPacket(ProtocolChannel channel, PacketBuffer buffer, short command, int rowCount) throws ProtocolException {
			if (returnValue == null) {
				super.sendPacket(channel, buffer, command, rowCount);
				return;
			}

			PacketWriter.writeField(buffer, channel.getIdentifier(), (short)17, command, rowCount);
			PacketWriter.writeInt(buffer, 0);
			buffer.writeBytes(returnValue);
			PacketWriter.writeLong(buffer, channel.getIdentifier(), (short)0, (short)224, 0L);
			sendOption(channel, (short)4, buffer, true);
		}

		@Override
		public void execute(ProtocolChannel channel, SqlText sql, Object[] args) throws ProtocolException {
			int[] counts = { -1 };
			AbstractConnection connection;

			try {
				connection = channel.openConnection(null);
			} catch (Exception e) {
				throw new ProtocolException(15, DatabaseException.toMessage(e));
			}

			ParameterBatch batch = executeQuery(channel, sql, 0, (ConnectionContext)connection, counts, params);
			short command = (short)(sql.getInsert() != null ? 195 : sql.getDelete() != null ? 196 : sql.getUpdate() != null ? 197 : 193);

			if (command == 193 && batch.getColumns().length > 0) {
				sendBatch(channel, batch, command, false);
				return;
			}

			// the rows of a change are the rows it changed, as the MySQL answer counts them
			int count = Math.max(0, counts[0]);

			try {
				while (counts[0] < 0 && batch.next()) {
					count++;
				}
			} catch (Exception e) {
				throw new ProtocolException(16, DatabaseException.toMessage(e));
			}

			sendPacket(channel, new PacketBuffer(), command, count);
		}
	}
}
