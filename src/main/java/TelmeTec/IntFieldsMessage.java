/*
 * Carries six optional int fields, where -1 means unset, as tag/varint pairs inside the payload of
 * a type 4 record. encode writes only the set fields, with tags 1 to 6, and lets the base record
 * frame the payload. decode first lets the base record unframe the data, then reads pairs until
 * the payload runs out.
 */
package TelmeTec;

class IntFieldsMessage
	extends RecordBase
{
	/**
	 * A field holding -1 counts as unset and is never written.
	 */
	private int kind = -1;
	private int version = -1;
	private int size = -1;
	private int position = -1;
	private int limit = -1;
	private int mark = -1;

	public int getKind()
	{
		return kind;
	}

	public int getVersion()
	{
		return version;
	}

	public int getSize()
	{
		return size;
	}

	public int getPosition()
	{
		return position;
	}

	public int getLimit()
	{
		return limit;
	}

	public int getMark()
	{
		return mark;
	}

	public void setKind(int kind)
	{
		this.kind = kind;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	public void setMark(int mark)
	{
		this.mark = mark;
	}

	public boolean isFlagged()
	{
		// Uses bit 0 of the inherited flags; setFlagged sets that bit and keeps the others.
		return (getFlags() & 1) == 1;
	}

	public void setFlagged()
	{
		setFlags(getFlags() | 1);
	}

	@Override
	public byte[] encode()
	{
		TaggedStream stream = new TaggedStream();
		// With only kind = 7 set, the payload is tag 1 followed by varint 7.
		if (kind != -1)
		{
			stream.writeTag(1);
			stream.writeVarint(kind);
		}
		if (version != -1)
		{
			stream.writeTag(2);
			stream.writeVarint(version);
		}
		if (size != -1)
		{
			stream.writeTag(3);
			stream.writeVarint(size);
		}
		if (position != -1)
		{
			stream.writeTag(4);
			stream.writeVarint(position);
		}
		if (limit != -1)
		{
			stream.writeTag(5);
			stream.writeVarint(limit);
		}
		if (mark != -1)
		{
			stream.writeTag(6);
			stream.writeVarint(mark);
		}
		// The fields are the record's payload; the record writes its length.
		setType(4);
		setPayload(stream.toByteArray());
		return super.encode();
	}

	@Override
	public void decode(byte[] data)
	{
		super.decode(data);
		TaggedStream stream = new TaggedStream(getPayload());
		// Fields missing from the payload keep their previous values, because nothing is reset
		// first.
		while (stream.remaining() > 0)
		{
			switch (stream.readTag())
			{
				case 1:
					kind = stream.readVarint();
					break;
				case 2:
					version = stream.readVarint();
					break;
				case 3:
					size = stream.readVarint();
					break;
				case 4:
					position = stream.readVarint();
					break;
				case 5:
					limit = stream.readVarint();
					break;
				case 6:
					mark = stream.readVarint();
					break;
				default:
					// An unknown tag is taken to carry one varint, which is read and dropped.
					stream.readVarint();
					break;
			}
		}
	}
}
