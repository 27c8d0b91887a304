package TelmeTec;

/**
 * A TDS column type: the type byte with its length, precision, scale and collation.
 */
public class DataTypes
	{
	public static final DataTypes INT4 = new DataTypes((byte)56, 4);
	public static final DataTypes INT8 = new DataTypes((byte)127, 8);
	public static final DataTypes BIT = new DataTypes((byte)50, 1);
	public static final DataTypes FLT4 = new DataTypes((byte)59, 4);
	public static final DataTypes FLT8 = new DataTypes((byte)62, 8);
	public static final DataTypes DATETIME = new DataTypes((byte)61, 8);
	public static final DataTypes BOOLEAN = new DataTypes((byte)104, 1);

	public final byte typeCode;
	public final int length;
	public byte precision = 0;
	public byte scale = 0;
	public String collation = null;
	/** The five collation bytes of a type made by createType. */
	public byte[] collationBytes = null;

	DataTypes(byte type, int length)
		{
		this.typeCode = type;
		this.length = length;
		}

	/** TEXTTYPE, for strings over 4000 characters. */
	public static DataTypes longText(String collation)
		{
		DataTypes t = new DataTypes((byte)35, Integer.MAX_VALUE);
		t.collation = collation;
		return t;
		}

	/** BIGVARCHRTYPE of the given length. */
	public static DataTypes varChar(short length, String collation)
		{
		DataTypes t = new DataTypes((byte)-89, length);
		t.collation = collation;
		return t;
		}

	/** INTNTYPE of 4 or 8 bytes. */
	public static DataTypes intN(short length)
		{
		return new DataTypes((byte)38, length);
		}

	/** BITNTYPE. */
	public static DataTypes bitN(Boolean value)
		{
		return new DataTypes((byte)104, 1);
		}

	/** FLTNTYPE: 24 mantissa bits or fewer is a 4-byte float, more an 8-byte one. */
	public static DataTypes fltN(byte mantissaBits)
		{
		return new DataTypes((byte)109, mantissaBits <= 24 ? 4 : 8);
		}

	/** DECIMALNTYPE; its length follows from the precision. */
	public static DataTypes decimal(byte precision, byte scale)
		{
		DataTypes t = new DataTypes((byte)106, precision <= 9 ? 5 : precision <= 19 ? 9 : precision <= 28 ? 13 : 17);
		t.precision = precision;
		t.scale = scale;
		return t;
		}

	/** DATETIMNTYPE of 4 or 8 bytes. */
	public static DataTypes dateTimeN(short length)
		{
		return new DataTypes((byte)111, length);
		}

	/** TIMENTYPE; its length follows from the scale. */
	public static DataTypes time(byte scale)
		{
		DataTypes t = new DataTypes((byte)41, scale <= 2 ? 3 : scale <= 4 ? 4 : 5);
		t.scale = scale;
		return t;
		}

	/** NVARCHARTYPE of the given length in the collation of the given wire bytes. */
	public static DataTypes createType(short length, byte[] collation)
		{
		DataTypes t = new DataTypes((byte)-25, length);
		t.collationBytes = collation;
		return t;
		}
	}
