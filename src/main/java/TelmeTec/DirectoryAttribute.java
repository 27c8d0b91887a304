/*
 * Holds one directory attribute as a name, a raw byte value and a modification code. When the
 * attribute is built with a schema, GUID and SID values are shown and accepted as text.
 * getFormattedValue turns raw bytes into text and setValueFromText turns text back into bytes,
 * each chosen by the name's suffix and the schema's support flags. Other values pass through
 * unchanged.
 */
package TelmeTec;

public class DirectoryAttribute extends CloneableBase{
	
	private int modOp;
	private String attrName;
	private byte[] value;
	private DirectorySchema directory;
	
	public DirectoryAttribute()
	{
		this("", "", 0);
	}
	public DirectoryAttribute(String name)
	{
		this(name, DEFAULT_VALUE, 0);
	}
	public DirectoryAttribute(String name, String value)
	{
		this(name, value, 0);
	}
	public DirectoryAttribute(String name, String value, int modOp)
	{
		this(name, StringBytes.toBytes(value), modOp);
	}
	/**
	 * Every constructor except the four-argument one leaves the schema null, which turns off GUID
	 * and SID conversion.
	 */
	public DirectoryAttribute(String name, byte[] value, int modOp)
	{
		this(null, name, value, modOp);
	}
	public DirectoryAttribute(DirectorySchema directory, String name, byte[] value, int modOp)
	{
		this.directory = directory;
		this.modOp = modOp;
		this.attrName = name;
		this.value = value;
	}
	public int getModOp()
	{
		return this.modOp;
	}
	public String getName()
	{
		return this.attrName;
	}
	public byte[] getValue()
	{
		return this.value;
	}
	public byte[] getFormattedValue()
	{
		return formatBinary(getValue());
	}
	public void setModOp(int v) throws CryptoException
	{
		// Only codes 0 to 2 are accepted here; the constructors store any code unchecked.
		if (v < 0 || v > 2)throw new CryptoException(202, "Invalid ModOp value.");
		this.modOp = v;
	}
	public void setName(String v)
	{
		this.attrName = v;
	}
	public void setValue(byte[] v)
	{
		this.value = v;
	}
	public void setValueFromText(byte[] text)
	{
		setValue(parseText(text));
	}
	private byte[] formatBinary(byte[] data)
	{
		byte[] bv = data;
		
		try
		{
			// if binary is guid or sid then format appropriately
			if (directory != null 
					&& !StringBytes.isEmpty(this.attrName) 
					&& data != null 
					&& data.length > 0)
			{
				
				if (directory.supportsGuid() 
						&& this.attrName.endsWith("GUID"))
				{
					// this is GUID, format it and return raw text
					bv = StringBytes.toBytes(StringBytes.formatGuid(data));
				}
				else if (directory.supportsSid() 
						&& this.attrName.endsWith("Sid") 
						&& data.length >= 28)
				{
					// this is SID, format it
					int i = 0;
					// The text is S, then bytes 0 and 1 as signed decimals, then five 4-byte
					// groups at offsets 8, 12, 16, 20 and 24. Bytes 2 to 7 are skipped, and 28
					// bytes are required because the last group ends there.
					String s = "S";
					s += "-" + data[i++];
					s += "-" + data[i++];
					i += 6;
					s += "-" + StringBytes.toText(data, i, 4);
					i += 4;
					s += "-" + StringBytes.toText(data, i, 4);
					i += 4;
					s += "-" + StringBytes.toText(data, i, 4);
					i += 4;
					s += "-" + StringBytes.toText(data, i, 4);
					i += 4;
					s += "-" + StringBytes.toText(data, i, 4);
					// bv is replaced only after the whole text is built, so a failure keeps the
					// raw bytes.
					bv = StringBytes.toBytes(s);
				}
			}
		}
		catch (Exception ex)
		{
			// ignore
		}
		return bv;
	}
	private byte[] parseText(byte[] data)
	{
		byte[] bv = data;
		
		try
		{
			// if binary is guid or sid then parse appropriately
			if (directory != null 
					&& !StringBytes.isEmpty(this.attrName) 
					&& data != null 
					&& data.length > 0)
			{
				
				if (directory.supportsGuid() 
						&& this.attrName.endsWith("GUID"))
				{
					// this is GUID text, parse it into raw bytes
					bv = StringBytes.parseGuid(StringBytes.toText(data));
				}
				else if (directory.supportsSid() 
						&& this.attrName.endsWith("Sid") )
				{
					// this is SID, parse it
					String[] pieces = StringBytes.split(StringBytes.toText(data), "-", true, true);
					// At least eight pieces starting with S are needed; pieces after the eighth
					// are ignored.
					if (pieces != null && pieces.length >= 8 && pieces[0].equals("S")) {
						int i = 0;
						bv = new byte[28];
						for (int g = 1; g < 8; g++) {
							if (g == 1)
								bv[i++] = (byte) (Integer.parseInt(pieces[g]) & 0xFF);
							else if (g == 2)
							{
								// the same value is written at offsets 1 and 7
								bv[i++] = (byte) (Integer.parseInt(pieces[g]) & 0xFF);
								i += 5;
								bv[i++] = (byte) (Integer.parseInt(pieces[g]) & 0xFF);
							}
							else
							{
								// Pieces 3 to 7 land at offsets 8, 12, 16, 20 and 24, mirroring
								// the layout formatBinary reads; offsets 2 to 6 stay zero.
								StringBytes.writeLong(Long.parseLong(pieces[g]), bv, i, 4);
								// each has a value of 4 bytes
								i += 4;
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// ignore
		}
		return bv;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
