package TelmeTec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

/*******************************************************************************
*   Encodes and decodes MIME messages.
*
*   When decoding, the headers of every part are parsed and each part records
*   the offset and length of its body in the source; the body itself is
*   extracted on request.
*
*   When encoding, the headers and contents of all parts are written to a
*   file, a buffer or a stream.
*******************************************************************************/
public class MimeMessage extends JdkCompatSettings {

	private static Random random = new Random();
	private MimeListener listener;

	private StreamWorker worker = null;

	private int busyAction = 0;
	private int lastAction = 0;

	private String boundary = "boundary";
	private int maxParts = 100;
	private boolean dontQuoteBoundary = false;
	private boolean includeHeaders = false;
	/**
	 * Action codes match run(): 1, 2 and 6 decode from a file, a buffer or the input stream; 3, 4
	 * and 7 encode; 5 resets. Zero means idle.
	 */
	private boolean allowBlankLine = false;
	private byte[] boundaryBytes = EMPTY_BYTES;
	private byte[] sourceBytes = EMPTY_BYTES;
	private long totalLength = 0;
	private int processedBytes = 0;
	private boolean dontFoldHeaders = false;
	private boolean ignoreInvalidQp = false;
	private boolean writeSeparator = true;
	private String tempFilePath = "";

	private Vector parts = new Vector();

	private MimePart rootPart = null;

	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	private boolean requireVersionHeader = false;
	private boolean autoJapaneseCharset = false;
	private boolean allowMissingBoundary = false;
	private boolean sanitizeFilename = false;

	/**************************************************************************
	Creates the message. The first argument receives decoding events if it is
	a MimeListener; the second is passed on to the base settings.
	**************************************************************************/
	public MimeMessage(Object object, Object object1) {
		super(object1);

		if (object instanceof MimeListener) {
			this.listener = (MimeListener)object;
		}

		this.initializeSettings();
	}

	/**********************************************************************
	Restores all settings and state to their defaults.
	**********************************************************************/
	private void initializeSettings() {
		// The worker's input and output are set per call and cleared in each finally block, so one
		// worker serves every part in turn.
		worker = new StreamWorker(null, new Object());

		busyAction = 0;
		lastAction = 0;
		boundary = "boundary";
		maxParts = 100;
		dontQuoteBoundary = false;
		includeHeaders = false;
		allowBlankLine = false;
		boundaryBytes = EMPTY_BYTES;
		sourceBytes = EMPTY_BYTES;
		totalLength = 0;
		processedBytes = 0;
		dontFoldHeaders = false;
		ignoreInvalidQp = false;
		writeSeparator = true;
		tempFilePath = "";

		parts = new Vector();

		inputStream = null;
		outputStream = null;

		requireVersionHeader = false;
		autoJapaneseCharset = false;
		allowMissingBoundary = false;
		sanitizeFilename = false;

		rootPart = createRootPart();
	}

	/*****************************************************************************
	Whether header lines are written without folding.
	*****************************************************************************/
	public void setDontFoldHeaders(boolean dontfoldheaders) {
		dontFoldHeaders = dontfoldheaders;
	}

	public boolean getDontFoldHeaders() {
		return dontFoldHeaders;
	}

	/*****************************************************************************
	Stored value of the AutoJapaneseCharset option.
	*****************************************************************************/
	public boolean getAutoJapaneseCharset() {
		return autoJapaneseCharset;
	}

	public void setAutoJapaneseCharset(boolean autojapanesecharset) {
		autoJapaneseCharset = autojapanesecharset;
	}

	/*****************************************************************************
	Whether a last part without a closing boundary is accepted when decoding.
	*****************************************************************************/
	public boolean getAllowMissingBoundary() {
		return allowMissingBoundary;
	}

	public void setAllowMissingBoundary(boolean allowmissingboundary) {
		allowMissingBoundary = allowmissingboundary;
	}

	/*****************************************************************************
	Stored value of the SanitizeFilename option.
	*****************************************************************************/
	public boolean getSanitizeFilename() {
		return sanitizeFilename;
	}

	public void setSanitizeFilename(boolean sanitizefilename) {
		sanitizeFilename = sanitizefilename;
	}

	/*****************************************************************************
	Gets (when queried) or sets the options handled by this class; all other
	options go to the base class.
	*****************************************************************************/
	@Override
	protected String handleProperty(ConfigOption configOption) throws CertException {
		if (configOption.nameIs("TempFilePath")) {
			if (configOption.isQuery()) {
				return this.getTempFilePath();
			}

			this.setTempFilePath(configOption.getString());
		} else if (configOption.nameIs("MaxParts")) {
			if (configOption.isQuery()) {
				return "" + this.getMaxParts();
			}

			this.setMaxParts(configOption.getInt());
		} else if (configOption.nameIs("IncludeHeaders")) {
			if (configOption.isQuery()) {
				return "" + includeHeaders;
			}

			includeHeaders = configOption.getBoolean();
		} else if (configOption.nameIs("RequireVersionHeader")) {
			if (configOption.isQuery()) {
				return "" + requireVersionHeader;
			}

			requireVersionHeader = configOption.getBoolean();
		} else if (configOption.nameIs("DontFoldHeaders")) {
			if (configOption.isQuery()) {
				return "" + getDontFoldHeaders();
			}

			this.setDontFoldHeaders(configOption.getBoolean());
		} else if (configOption.nameIs("FoldHeaders")) {
			if (configOption.isQuery()) {
				return "" + !getDontFoldHeaders();
			}

			this.setDontFoldHeaders(!configOption.getBoolean());
		} else if (configOption.nameIs("DontQuoteBoundary")) {
			if (configOption.isQuery()) {
				return "" + this.isDontQuoteBoundary();
			}

			this.setDontQuoteBoundary(configOption.getBoolean());
		} else if (configOption.nameIs("AllowBlankLineBeforeHeaders")) {
			if (configOption.isQuery()) {
				return "" + this.isAllowBlankLine();
			}

			this.setAllowBlankLine(configOption.getBoolean());
		} else if (configOption.nameIs("IgnoreInvalidQPEncoding")) {
			if (configOption.isQuery()) {
				return "" + ignoreInvalidQp;
			}

			ignoreInvalidQp = configOption.getBoolean();
		} else if (configOption.nameIs("AutoJapaneseCharset")) {
			if (configOption.isQuery()) {
				return "" + getAutoJapaneseCharset();
			}

			this.setAutoJapaneseCharset(configOption.getBoolean());
		} else if (configOption.nameIs("AllowMissingBoundary")) {
			if (configOption.isQuery()) {
				return "" + getAllowMissingBoundary();
			}

			this.setAllowMissingBoundary(configOption.getBoolean());
		} else if (configOption.nameIs("SanitizeFilename")) {
			if (configOption.isQuery()) {
				return "" + getSanitizeFilename();
			}

			this.setSanitizeFilename(configOption.getBoolean());
		} else {
			return super.handleProperty(configOption);
		}

		return "";
	}

	/**********************************************************************
	This function is used to set the maximum number of parts that the MIME
	system will allow the decoded content to hold.
	**********************************************************************/
	public void setMaxParts(int maxparts) {
		maxParts = maxparts;

		// A value of -1 means no limit, so existing parts are kept; any other smaller limit drops
		// the parts past it.
		if (parts.size() > maxparts && maxparts != -1) {
			parts.setSize(maxparts);
		}
	}

	/**********************************************************************
	This function is used to get the maximum number of parts that the MIME
	system will allow the decoded content to hold.
	**********************************************************************/
	public int getMaxParts() {
		return maxParts;
	}

	/*
	* Reset This object, by removing all parts And creating a new root part.
	*/
	public void reset() {
		this.parts.clear();
		this.rootPart = createRootPart();
	}

	/**********************************************************************
	Path used when extracting part data to temporary files.
	**********************************************************************/
	public void setTempFilePath(String tempfilepath) {
		tempFilePath = ByteConverter.normalizePath(tempfilepath);
	}

	public String getTempFilePath() {
		return tempFilePath;
	}

	/*****************************************************************************
	Boundary of the root mime part.
	*****************************************************************************/
	public String getRootBoundary() {
		return rootPart.getBoundary();
	}

	public void setRootBoundary(String boundary) throws CertException {
		rootPart.setBoundary(boundary);
	}

	/**********************************************************************
	Content type header of the root part, used to build the header block
	before decoding.
	**********************************************************************/
	public String getRootContentType() {
		return rootPart.getContentTypeHeader();
	}

	/**********************************************************************
	This function is used to set whether the boundary in the root mime part
	should have double quotes around it.
	**********************************************************************/
	public boolean isDontQuoteBoundary() {
		return dontQuoteBoundary;
	}

	public void setDontQuoteBoundary(boolean dontquoteboundary) {
		dontQuoteBoundary = dontquoteboundary;
	}

	/**********************************************************************
	Whether a blank line may precede the headers of a part.
	**********************************************************************/
	public boolean isAllowBlankLine() {
		return allowBlankLine;
	}

	public void setAllowBlankLine(boolean allowblankline) {
		allowBlankLine = allowblankline;
	}

	/*****************************************************************************
	The message to decode by actions 1 and 2, and the message that action 4
	encodes. For the file actions 1 and 3 it holds the file name.
	*****************************************************************************/
	public byte[] getMessage() {
		return rootPart.data;
	}

	public void setMessage(byte[] message) {
		rootPart.data = message;
	}

	/*****************************************************************************
	The parts of the message.
	*****************************************************************************/
	public Vector getParts() {
		return parts;
	}

	/*\
	|**********************************************************************\
	|
							General Mime Part Operations
	|
	\**********************************************************************/

	/**********************************************************************
	This function is called to get the MimePart at the index provided as an
	argument to the function.
	**********************************************************************/
	public MimePart getPart(int index) throws CertException {
		if (index < 0 || index >= parts.size()) {
			throw new CertException(202, "MIMEPart index was outside the bounds of the array.");
		}

		return(MimePart)parts.get(index);
	}

	/**********************************************************************
		Extracts the body of a decoded part from the source, undoing its
		transfer encoding, into a temporary file or into the part's data.
	**********************************************************************/
	public void encodePart(MimePart part, boolean toFile) throws CertException {
		InputStream inputstream = null;
		int bytesskipped = 0;

		try {
			boolean flag = true;

			// The source is reopened according to the last decode action, so a part can only be
			// extracted after a decode has run. With any other action the input stays null.
			switch (lastAction) {
				case 2: { // '\002'
					inputstream = new ByteArrayInputStream(sourceBytes);
					break;
				}
				case 1: { // '\001'
					try {
						inputstream = new BufferedInputStream(new FileInputStream(ByteConverter.getString(sourceBytes)));
					} catch (IOException e) {
						throw new CertException(303, "Could not open file \"" + ByteConverter.getString(rootPart.data) + "\".");
					}
					break;
				}

				case 6: { // '\006'
					inputstream = inputStream;
					// The caller's stream is shared, so the range reader must not close it. The
					// finally block then rewinds it for the next extraction.
					flag = false;

					try {
						if (inputStream.markSupported()) {
							inputStream.mark(inputStream.available() + 1);
						} else {
							// Without mark support, the bytes still unread are recorded here so
							// that a matching skip can be made afterwards.
							bytesskipped = inputStream.available();
						}
					} catch (IOException e) {}
					break;
				}
			}

			// Only the bytes between this part's start offset and its data length are read, so
			// each part is decoded on its own.
			worker.input = new RangeInputStream(inputstream, part.startOffset, part.dataLength, flag);

			File file = null;
			if (toFile) {
				try {
					file = TempFiles.create(tempFilePath);
					worker.output = new BufferedOutputStream(new FileOutputStream(file));
				} catch (IOException e) {
					throw new CertException(306, "Could not create temporary file.");
				}
			} else {
				worker.output = new ByteArrayOutputStream();
			}

			try {
				switch (part.getEncoding()) {
					case 1: { // '\001'
						worker.decodeQuotedPrintable(ignoreInvalidQp);
						break;
					}

					case 2: { // '\002'
						worker.decodeBase64();
						break;
					}
					default: {
						// Parts with no transfer encoding are copied as they are, in 64 KB blocks.
						byte[] buffer = new byte[0x10000];
						int i;

						while ((i = worker.input.read(buffer)) > 0) {
							worker.output.write(buffer, 0, i);
						}
						break;
					}
				}
			} catch (IOException e) {
				throw new CertException(304, "Could not write to file.");
			}

			if (toFile) {
				part.setFilePath(file.getAbsolutePath());
			} else {
				part.data = ((ByteArrayOutputStream)worker.output).toByteArray();
			}
		} finally {
			// A stream from action 6 belongs to the caller and is left open; streams opened here
			// are closed.
			if (worker.input != null && 6 != lastAction) {
				try {
					worker.input.close();
				} catch (IOException e) {}
			}
			if (worker.output != null) {
				try {
					worker.output.close();
				} catch (IOException e) {}
			}
			if (6 == lastAction && inputStream != null) {
				try {
					if (inputStream.markSupported()) {
						inputStream.reset();
					} else {
						// The difference between the available counts before and after is passed
						// to skip; a negative value is meant to move back to the recorded
						// position.
						inputStream.skip(inputStream.available() - bytesskipped);
					}
				} catch (IOException e) {}
			}
			worker.input = null;
			worker.output = null;
		}
	}

	/**********************************************************************
		Returns the length of a mime part.
	**********************************************************************/
	public int getPartSize(int index) {
		return getPart(index).getSize();
	}

	/**********************************************************************
		Parses the headers of the source and locates the body of every part;
		the source is rewound afterwards.
	**********************************************************************/
	void parseBody(InputStream inputstream, long length) throws CertException {
		ProgressInputStream progressinputstream = new ProgressInputStream(inputstream, length, 0, 100, this, lock);
		LineReader linereader = new LineReader(progressinputstream, DOUBLE_CRLF);

		// The mark is set before any reading, so that after the scan the stream can be reset to
		// the start for later part extraction.
		if (inputstream.markSupported()) {
			try {
				inputstream.mark(inputstream.available() + 1);
			} catch (IOException e) {
				throw new CertException(e);
			}
		}

		// With no preset header block, the first buffered line plus CRLF becomes the root header
		// block.
		if (boundaryBytes.length == 0) {
			ByteBuilder bytebuilder = new ByteBuilder();
			bytebuilder.put(linereader.readBuffered());
			bytebuilder.append(CRLF);
			boundaryBytes = bytebuilder.toBytes();
		}

		applyHeaders(rootPart);

		if (requireVersionHeader) {
			Vector vector = rootPart.getHeaders();
			String s = "";

			for (int i = 0; i < vector.size(); i++) {
				MimeHeader mimeheader = (MimeHeader)vector.elementAt(i);

				if (mimeheader.isNamed("MIME-Version")) {
					// Comments in parentheses are removed before the value is compared, so "1.0
					// (generated)" passes as 1.0.
					s = RegexUtil.replaceAll(mimeheader.getValue(), "(\\([^\\)]*\\))", "").trim();
					break;
				}
			}

			if (!s.equals("1.0")) {
				throw new CertException(281, "Unknown MIME Version.");
			}
		}

		rootPart.startOffset = linereader.getPosition();

		if (getRootBoundary().length() == 0) {
			// Without a boundary the whole body after the headers is one part, and the root part
			// itself is stored as that part.
			rootPart.dataLength = length - rootPart.startOffset;
			parts.add(rootPart);
		} else {
			linereader.setDiscard(true);
			linereader.scanTo(ByteConverter.toBytes("--" + getRootBoundary()));
			// The rest of the first boundary line is skipped, so the first part's headers start on
			// the next line.
			linereader.skipLine(state);

			// The preamble length leaves out the "--" plus boundary that was just matched. For a
			// boundary "abc" that is 5 bytes.
			rootPart.dataLength = linereader.getPosition() - rootPart.startOffset - (getRootBoundary().length() + 2);
			String s1 = "--" + getRootBoundary();
			// Each part body ends before CRLF, "--" and the boundary. For "abc" that is 3 + 2 + 2
			// = 7 bytes, which are removed from the part length.
			int j = s1.length() + 2;

			// A maxParts of -1 removes the limit; otherwise parsing stops quietly once the limit
			// is reached.
			while (maxParts == -1 || parts.size() < maxParts) {
				linereader.setDiscard(false);
				linereader.scanTo(DOUBLE_CRLF);

				byte[] headerBlock = linereader.readBuffered();

				// When blank lines are allowed, an empty header block is skipped and the next one
				// is read. A CRLF is added in front when needed, so the prefix check below still
				// holds.
				if (headerBlock.length == 0 && isAllowBlankLine()) {
					headerBlock = linereader.readBuffered();

					if (headerBlock.length > 0 && !ByteBuilder.startsWith(headerBlock, ByteConverter.toBytes("--")) && !ByteBuilder.startsWith(headerBlock, CRLF)) {
						ByteBuilder bytebuilder1 = new ByteBuilder(CRLF);
						bytebuilder1.append(headerBlock);

						headerBlock = bytebuilder1.toBytes();
					}
				}

				// A block that starts with "--" follows the closing boundary "--boundary--", so no
				// more parts follow.
				if (ByteBuilder.startsWith(headerBlock, ByteConverter.toBytes("--"))) {
					break;
				}

				MimePart mimepart = createPart();

				if (ByteBuilder.startsWith(headerBlock, CRLF)) {
					ByteBuilder bytebuilder2 = new ByteBuilder();
					// The leading CRLF left after the boundary line is removed, and a trailing
					// CRLF is added, before the headers are parsed.
					bytebuilder2.putRange(headerBlock, 2, headerBlock.length - 2);
					bytebuilder2.append(CRLF);
					boundaryBytes = bytebuilder2.toBytes();
				} else {
					boundaryBytes = EMPTY_BYTES;
				}

				applyHeaders(mimepart);
				mimepart.startOffset = linereader.getPosition();
				linereader.setDiscard(true);
				linereader.scanTo(ByteConverter.getBytes(s1));

				if (!linereader.isFound()) {
					if (getAllowMissingBoundary()) {
						// When no closing boundary is found and this is allowed, the part runs to
						// the end of the input with nothing removed.
						mimepart.dataLength = linereader.getPosition() - mimepart.startOffset;
						addPart(mimepart);

						break;
					}

					throw new CertException(282, "No MIME-boundary found.");
				}

				mimepart.dataLength = linereader.getPosition() - mimepart.startOffset - j;
				addPart(mimepart);
			}
		}

		try {
			if (inputstream.markSupported()) {
				inputstream.reset();
			} else {
				// A negative skip undoes the reader's read-ahead, so the stream ends at the
				// position parsing actually reached.
				inputstream.skip(-linereader.getReadAhead());
			}
		} catch (IOException e) {
			throw new CertException(e);
		}
	}

	/**********************************************************************
	Creates the root part; subclasses may supply their own.
	**********************************************************************/
	protected MimePart createRootPart() {
		return new MimePart(false, this);
	}

	/**********************************************************************
	Creates a part found while decoding.
	**********************************************************************/
	protected MimePart createPart() {
		return new MimePart(false, this);
	}

	/**********************************************************************
	Builds the header block of a part. For the root part a boundary, a
	content type and a MIME-Version header are added when missing.
	**********************************************************************/
	private String buildHeaders(MimePart mimepart) throws CertException {
		if (mimepart == rootPart && getRootBoundary().length() == 0) {
			// A random number, encoded as text, is appended to the boundary base so that different
			// messages rarely share a boundary.
			setRootBoundary(boundary + ByteConverter.asText(ByteConverter.encode(1, ByteConverter.fromInt(random.nextInt()))));
		}

		if (mimepart == rootPart && mimepart.getContentType().equals("")) {
			mimepart.setContentType("multipart/mixed");
		}

		StringBuffer stringbuffer = new StringBuffer();
		Vector vector = mimepart.getHeaders();

		if (mimepart == rootPart) {
			Vector vector1 = mimepart.getHeaders();

			if (!HeaderUtil.containsHeader(vector1, "MIME-Version")) {
				// MIME-Version is inserted at index 0, so it is written as the first header.
				vector1.insertElementAt(new MimeHeader("MIME-Version", "1.0"), 0);
			}
		}

		for (int i = 0; i < vector.size(); i++) {
			MimeHeader mimeheader = (MimeHeader)vector.elementAt(i);
			String s = mimeheader.getName() + ": ";

			if (!dontFoldHeaders) {
				// Header lines are folded at 70 characters unless folding is turned off.
				stringbuffer.append(state.fold(s, mimeheader.getValue(), 70));
			} else {
				stringbuffer.append(s + mimeheader.getValue());
			}

			stringbuffer.append("\r\n");
		}

		return stringbuffer.toString();
	}

	/**********************************************************************
	Parses the current header block into the part and reports every header
	to the listener.
	**********************************************************************/
	private void applyHeaders(MimePart mimepart) {
		String s = state.decodeHeaderBlock(boundaryBytes);
		Vector vector = new Vector();
		HeaderUtil.parseHeaders(vector, s);

		for (int i = 0; i < vector.size(); i++) {
			MimeHeader mimeheader = (MimeHeader)vector.elementAt(i);
			mimeheader.setValue(state.decodeValue(mimeheader.getValue()));
		}

		// The header events report a part index: -1 for the root part, otherwise the index the
		// part gets when it is stored.
		int j = parts.size();

		if (mimepart == rootPart) {
			j = -1;
		}

		for (int k = 0; k < vector.size(); k++) {
			MimeHeader mimeheader1 = (MimeHeader)vector.elementAt(k);
			notifyData(j, mimeheader1.getName(), ByteConverter.toBytes(mimeheader1.getValue()));
		}

		mimepart.setHeaders(vector, true, mimepart == rootPart);
	}

	/**********************************************************************
	Writes the content of the part at the given index.
	**********************************************************************/
	private void writePart(OutputStream outputstream, int i) throws CertException {
		MimePart mimepart = getPart(i);
		writeEncodedPart(outputstream, mimepart);
	}

	/**********************************************************************
	Writes the content of a part, applying its transfer encoding and
	reporting progress.
	**********************************************************************/
	private void writeEncodedPart(OutputStream outputstream, MimePart mimepart) throws CertException {
		InputStream inputstream = null;

		try {
			if (mimepart.getInputStream() != null) {
				inputstream = mimepart.getInputStream();
			} else if (mimepart.getFilePath().length() > 0) {
				try {
					inputstream = new BufferedInputStream(new FileInputStream(mimepart.getFilePath()));
				} catch (IOException e) {
					throw new CertException(4, "Could not open file \"" + mimepart.getFilePath() + "\" for read.");
				}
			} else {
				inputstream = new ByteArrayInputStream(mimepart.data);
			}

			int i = mimepart.getSize();
			// Each part's share of the 0-100 progress range. For example, a part of 50 bytes with
			// totalLength 200 takes 25 points.
			int j = (int)((long) i * 100 / totalLength);
			worker.input = new ProgressInputStream(inputstream, i, processedBytes, processedBytes + j, this, lock);
			worker.output = outputstream;
			processedBytes += j;

			try {
				switch (mimepart.getEncoding()) {
					case 2: { // '\002'
						worker.encodeBase64();
						break;
					}

					case 1: { // '\001'
						worker.encodeQuotedPrintable();
						break;
					}
					default: {
						byte[] buffer = new byte[20000];
						int k;

						while ((k = worker.input.read(buffer)) > 0) {
							worker.output.write(buffer, 0, k);
						}
						break;
					}
				}
			} catch (IOException e) {
				throw new CertException(304, "Could not write to file.");
			}
		} finally {
			if (worker.input != null) {
				try {
					worker.input.close();
				} catch (IOException e) {}
			}
			worker.input = null;
			worker.output = null;
		}
	}

	/**********************************************************************
	Writes all of the given bytes.
	**********************************************************************/
	private static void writeBytes(OutputStream outputstream, byte[] bytes) throws CertException {
		writeBytesRange(outputstream, bytes, 0, bytes.length);
	}

	/**********************************************************************
	Writes a range of bytes, reporting any failure as a write error.
	**********************************************************************/
	private static void writeBytesRange(OutputStream outputstream, byte[] bytes, int i, int j) throws CertException {
		try {
			outputstream.write(bytes, i, j);
		} catch (Exception exception) {
			throw new CertException(exception, 304, "Could not write to file.");
		}
	}

	/**********************************************************************
	Writes the headers and all parts of the message.
	**********************************************************************/
	private void writeMessage(OutputStream outputstream) throws CertException {
		String s = buildHeaders(rootPart);

		if (includeHeaders) {
			writeBytes(outputstream, ByteConverter.getBytes(s));
		}

		if (parts.size() > 0) {
			if (writeSeparator) {
				writeBytes(outputstream, CRLF);
			}

			byte[] boundaryLine = ByteConverter.getBytes("--" + getRootBoundary());
			writeBytes(outputstream, boundaryLine);

			processedBytes = 0;
			// The total starts at 1 rather than 0, so the progress division cannot divide by zero
			// when every part is empty.
			totalLength = 1;

			for (int i = 0; i < parts.size(); i++) {
				totalLength += getPartSize(i);
			}

			for (int j = 0; j < parts.size(); j++) {
				MimePart mimepart = getPart(j);
				writeBytes(outputstream, CRLF);
				writeBytes(outputstream, ByteConverter.getBytes(buildHeaders(mimepart)));
				writeBytes(outputstream, CRLF);
				writePart(outputstream, j);
				writeBytes(outputstream, CRLF);
				writeBytes(outputstream, boundaryLine);
			}

			// Together with the last boundary line, this closes the message as "--boundary--"
			// followed by CRLF.
			writeBytes(outputstream, ByteConverter.getBytes("--\r\n"));
		}
	}

	/**********************************************************************
	Performs an action: decode from a file (1), a buffer (2) or the input
	stream (6), encode to a file (3), a buffer (4) or the output stream (7),
	or reset (5).
	**********************************************************************/
	public void run(int i) throws CertException {
		performAction(i);
	}

	/**********************************************************************
	Runs one action at a time; a call made while another action is running
	fails.
	**********************************************************************/
	private void performAction(int i) throws CertException {
		// Only the busy check and the claim are locked. The action itself runs outside the lock,
		// so progress callbacks are not blocked.
		synchronized (lock) {
			if (busyAction != 0) {
				throw new CertException(284, "Busy performing current action.");
			}

			busyAction = i;
		}

		InputStream inputstream = null;
		OutputStream outputstream = null;

		try {
			switch (i) {
				case 2: { // '\002'
					// rootPart.data holds the source before reset() replaces the root part, so it
					// is saved first and restored afterwards. The header block is built from the
					// content type of the old root part.
					sourceBytes = rootPart.data;

					if (state.getCharset().length() > 0) {
						boundaryBytes = StateHolder.headerBytes(getRootContentType(), state.getCharset());
					} else {
						boundaryBytes = StateHolder.defaultHeaderBytes(getRootContentType());
					}

					inputstream = new ByteArrayInputStream(rootPart.data);
					reset();
					rootPart.data = sourceBytes;
					parseBody(inputstream, sourceBytes.length);
					break;
				}

				case 1: { // '\001'
					sourceBytes = rootPart.data;

					if (state.getCharset().length() > 0) {
						boundaryBytes = StateHolder.headerBytes(getRootContentType(), state.getCharset());
					} else {
						boundaryBytes = StateHolder.defaultHeaderBytes(getRootContentType());
					}

					String s = ByteConverter.getString(sourceBytes);
					// In file mode the root data holds the file name as bytes.
					inputstream = new BufferedInputStream(new FileInputStream(s));
					reset();
					rootPart.data = sourceBytes;
					parseBody(inputstream, (new File(s)).length());
					break;
				}

				case 3: { // '\003'
					outputstream = new BufferedOutputStream(new FileOutputStream(ByteConverter.getString(rootPart.data)));
					writeMessage(outputstream);
					break;
				}

				case 4: { // '\004'
					outputstream = new ByteArrayOutputStream();
					writeMessage(outputstream);
					rootPart.data = ((ByteArrayOutputStream)outputstream).toByteArray();
					break;
				}

				case 7: { // '\007'
					outputstream = this.outputStream;
					writeMessage(outputstream);
					break;
				}

				case 6: { // '\006'
					sourceBytes = rootPart.data;

					if (state.getCharset().length() > 0) {
						boundaryBytes = StateHolder.headerBytes(getRootContentType(), state.getCharset());
					} else {
						boundaryBytes = StateHolder.defaultHeaderBytes(getRootContentType());
					}

					inputstream = this.inputStream;
					reset();
					rootPart.data = sourceBytes;
					// The stream's available() count is used as the total length, so progress is
					// only as exact as that estimate.
					parseBody(inputstream, this.inputStream.available());
					break;
				}

				case 5: { // '\005'
					reset();
					break;
				}
			}
		} catch (IOException e) {
			throw new CertException(303, "Could not open file.");
		} finally {
			// The caller's stream used by action 6 is not closed, so parts can be extracted from
			// it later.
			if (inputstream != null && 6 != i) {
				try {
					inputstream.close();
				} catch (IOException e) {}
			}

			if (outputstream != null) {
				try {
					outputstream.close();
				} catch (IOException e) {}
			}

			inputstream = null;
			outputstream = null;

			// The action is recorded so that encodePart knows how to reopen the source, and the
			// object is marked idle even when the action fails.
			lastAction = i;
			busyAction = 0;
		}
	}

	/**********************************************************************
	Reports a decoded header to the listener, if there is one.
	**********************************************************************/
	public void notifyData(int i, String s, byte[] bytes) {
		if (listener != null) {
			listener.onHeader(i, s, bytes);
		}
	}

	/**********************************************************************
	Reports progress to the listener, if there is one.
	**********************************************************************/
	public void notifyStatus(int i) {
		if (listener != null) {
			listener.onProgress(i);
		}
	}

	/**********************************************************************
	Appends a part to the message.
	**********************************************************************/
	public void addPart(MimePart part) {
		parts.add(part);
	}
}
