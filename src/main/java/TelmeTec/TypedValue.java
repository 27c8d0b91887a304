/*
 * Stores one typed value in its base class's byte buffer, with accessors for text, time, seconds,
 * key id, raw bytes and boolean. valueType, set by the constructor or a header setter, decides
 * which accessors work. Each accessor checks it first and throws CertException 111 on a mismatch.
 * Setters encode into a fresh buffer, store its bytes and call commit; toString appends a
 * labelled, indented rendering after the base class output.
 */
package TelmeTec;

public class TypedValue extends BaseValue{
	private int valueType;
	private TextBuffer2 buffer = new TextBuffer2();
	
	/**
	 * Number of tabs written before the value line in toString; zero or less writes none.
	 */
	protected int indent = 1;
	
	public TypedValue()
	{
		super();
		// Type 0 matches no accessor, so a header must be set before any get or set.
		this.valueType = 0;
	}
	public void setHeader(int tag, int valueType)
	{
		setTag(tag);
		this.valueType = valueType;
	}
	public void setHeaderWithFlag(int tag, int valueType, boolean flag)
	{
		setFlag(tag, flag);
		this.valueType = valueType;
	}
	public String getString() 
	{
		checkType(1);
		
		// The shared buffer is reset on each call, so the returned text holds only this value.
		buffer.reset();
		GpgUtil.appendEncodedRange(buffer, bufferBytes(), 0, bufferLength());
		return buffer.toText();
	}
	public void setString(String value) 
	{
		TextBuffer2 tmpBuffer = new TextBuffer2();
		
		checkType(1);
		GpgUtil.appendParsedString(tmpBuffer, value);
		
		setBufferBytes(tmpBuffer.getBytes(), tmpBuffer.getLength());
		
		commit();
	}
	public long getTime()
	{
		checkType(2);
		
		readHeader();
		// With the header flag clear, the current time is returned instead of a stored one.
		if (isHeaderFlagSet())
			return readHeaderValue();
		else
			return GpgUtil.currentTimeMillis();
	}
	public void setTime(long value)
	{
		TextBuffer2 tmpBuffer = new TextBuffer2();
		
		checkType(2);
		writeLong(tmpBuffer, value);
		
		setBufferBytes(tmpBuffer.getBytes(), tmpBuffer.getLength());
		
		commit();
	}
	public int getSeconds()
	{
		checkType(6);
		
		readHeader();
		return readInt(4);
	}
	public void setSeconds(int value)
	{
		TextBuffer2 tmpBuffer = new TextBuffer2();
		
		checkType(6);
		writeInt(tmpBuffer, value, 4);
		
		setBufferBytes(tmpBuffer.getBytes(), tmpBuffer.getLength());
		
		commit();
	}
	public byte[] getKeyId() 
	{
		checkType(3);
		return bufferBytes();
	}
	public void setKeyId(byte[] keyId, int keyIdLen) 
	{
		checkType(3);
		setBufferBytes(keyId, keyIdLen);
		
		commit();
	}
	public byte[] getBytes()
	{
		checkType(4);
		return bufferBytes();
	}
	public int getBytesLength()
	{
		checkType(4);
		return bufferLength();
	}
	public void setBytes(byte[] value, int dataLen) 
	{
		checkType(4);
		setBufferBytes(value, dataLen);
		
		commit();
	}
	public boolean getBool()
	{
		checkType(5);
		// The first byte is signed, so only 0x01 to 0x7F read as true; setBool writes 0x01 or
		// 0x00.
		return bufferLength() >= 1 && bufferBytes()[0] > 0;
	}
	public void setBool(boolean value)
	{
		TextBuffer2 tmpBuffer = new TextBuffer2();
		
		tmpBuffer.append(value ? (byte)0x01 : (byte)0x00);
		checkType(5);
		setBufferBytes(tmpBuffer.getBytes(), 1);
		
		commit();
	}
	
	private void checkType(int v) throws CertException
	{
		if (v != this.valueType)
		{
			throw new CertException(111, "The value type is not match.");
		}
		
	}

	@Override
	public String toString()
	{
		super.toString();
		
		out.write("\r\n");
		
		for (int i=indent; i>0; i--)
			out.write('\t');
		
		switch (valueType) {

		case 1:
			out.write("String: ");
			out.write(getString());
			break;

		case 2:
			out.write("Time: ");
			GpgUtil.appendFormattedDate(getTime(), "dd-MMM-yyyy HH:mm:ss", out);
			break;

		case 6:
			out.write("Time(seconds): ");
			out.write(getSeconds());
			break;

		case 3:
			out.write("KeyId: ");
			GpgUtil.formatHex(getKeyId(), 8, out);
			break;

		case 4:
			out.write("Bytes: ");
			GpgUtil.formatHex(getBytes(), getBytesLength(), out);
			break;

		case 5:
			out.write("Bool: ");
			out.write(getBool() ? "True" : "False");
			break;

		default:
			out.write("Unknown value type!!!");
			break;
		}

		return out.toText();
	}
	
}
