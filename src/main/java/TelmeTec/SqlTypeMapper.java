/*
 * Translates column type information into DataTypes values and type names. typeFor picks a
 * DataTypes value from a numeric type id, choosing by nullability, length, precision, scale and,
 * for one id, a version number; ids it does not list fall back to variable char. typeName maps a
 * one-byte type code to a fixed name string and throws ProtocolException for codes it does not
 * list. The two methods share no state.
 */
package TelmeTec;

public class SqlTypeMapper
	{
	public static DataTypes typeFor(
	    int typeid, long version, 
	    int origlen, byte precision, byte scale,
	    boolean nullable)
		{
		// Lengths above 4000 switch to long text: 4000 still gives varChar(4000), while 4001 gives
		// longText. A length of 4000 fits the short cast without loss.
		if (12 == typeid)
	        {
	        if (origlen > 4000)
	            return DataTypes.longText((String)null);
	        else
	            return DataTypes.varChar((short)origlen, (String)null);
	        }
	    else if (4 == typeid)
	        {
	        // For this id and the next four, nullable columns get a sized nullable type, and
	        // non-null columns get a fixed constant.
	        if (nullable)
	            return DataTypes.intN((short)4);
	        else
	            return DataTypes.INT4;
	        }
	    else if (-5 == typeid)
	        {
	        if (nullable)
	            return DataTypes.intN((short)8);
	        else
	            return DataTypes.INT8;
            }
	    else if (16 == typeid)
	        {
	        if (nullable)
	            return DataTypes.bitN(Boolean.FALSE);
	        else
	            return DataTypes.BIT;
	        }
	    else if (6 == typeid)
	        {
	        if (nullable)
	            return DataTypes.fltN((byte)24);
	        else
	            return DataTypes.FLT4;
	        }
	    else if (8 == typeid)
	        {
	        if (nullable)
	            return DataTypes.fltN((byte)38);
	        else
	            return DataTypes.FLT8;
	        }
	    else if (3 == typeid)
	        {
	        // Decimal ignores nullable and passes precision and scale straight through.
	        return DataTypes.decimal(precision, scale);
	        }
	    else if (93 == typeid || 91 == typeid)
	        {
	        // Both ids share the same datetime choice.
	        if (nullable)
	            return DataTypes.dateTimeN((short)8);
	        else
	            return DataTypes.DATETIME;
	        }
	    else if (92 == typeid)
	        {
	        // The version gates the time type. At or above the threshold, the result is time with
	        // the given scale; below it, the result is the nullable datetime form, even for
	        // non-null columns.
	        if (version >= 0x03000A73L)
	            return DataTypes.time(scale);
	        else
	            return DataTypes.dateTimeN((short)8);
	        }
	
	    // assume char otherwise
	    return DataTypes.varChar((short)(origlen / 2), (String)null);
		}
	
	    public static String typeName(byte b)
	    throws ProtocolException
	        {
	        String name;
	        // Java byte values run from -128 to 127, so codes beyond 127 appear as negative
	        // labels. The default is listed first, but a switch still checks every case label
	        // before falling back to it, and only the default throws, with error number 20.
	        switch (b)
	            {
	            default: 
	            throw new ProtocolException(20, ErrorMessages.unknownType(b));
	
	            case 31:
	                name = "NULLTYPE";
	                break;
	
	            case 34: 
	                name = "IMAGETYPE";
	                break;
	
	            case 35: 
	                name = "TEXTTYPE";
	                break;
	
	            case 99: 
	                name = "NTEXTTYPE";
	                break;
	
	            case 58: 
	                name = "DATETIM4TYPE";
	                break;
	
	            case 61: 
	                name = "DATETIMETYPE";
	                break;
	
	            case 111: 
	                name = "DATETIMNTYPE";
	                break;
	
	            case 60: 
	                name = "MONEYTYPE";
	                break;
	
	            case 59: 
	                name = "FLT4TYPE";
	                break;
	
	            case 62: 
	                name = "FLT8TYPE";
	                break;
	
	            case 38: 
	                name = "INTNTYPE";
	                break;
	
	            case 109: 
	                name = "FLTNTYPE";
	                break;
	
	            case 110: 
	                name = "MONEYNTYPE";
	                break;
	
	            case -81: 
	                name = "BIGCHARTYPE";
	                break;
	
	            case -89: 
	                name = "BIGVARCHRTYPE";
	                break;
	
	            case -17: 
	                name = "NCHARTYPE";
	                break;
	
	            case -25: 
	                name = "NVARCHARTYPE";
	                break;
	
	            case 39: 
	                name = "VARCHARTYPE";
	                break;
	
	            case -15: 
	                name = "XMLTYPE";
	                break;
	
	            case 47: 
	                name = "CHARTYPE";
	                break;
	
	            case 45: 
	                name = "BINARYTYPE";
	                break;
	
	            case 37: 
	                name = "VARBINARYTYPE";
	                break;
	
	            case -83: 
	                name = "BIGBINARYTYPE";
	                break;
	
	            case -91: 
	                name = "BIGVARBINTYPE";
	                break;
	
	            case -16: 
	                name = "UDTTYPE";
	                break;
	
	            case 36: 
	                name = "GUIDTYPE";
	                break;
	
	            case 40: 
	                name = "DATENTYPE";
	                break;
	
	            case 41: 
	                name = "TIMENTYPE";
	                break;
	
	            case 42: 
	                name = "DATETIME2NTYPE";
	                break;
	
	            case 43: 
	                name = "DATETIMEOFFSETNTYPE";
	                break;
	
	            case 104: 
	                name = "BITNTYPE";
	                break;
	
	            case 122: 
	                name = "MONEY4TYPE";
	                break;
	
	            case 50: 
	                name = "BITTYPE";
	                break;
	
	            case 48: 
	                name = "INT1TYPE";
	                break;
	
	            case 52: 
	                name = "INT2TYPE";
	                break;
	
	            case 56: 
	                name = "INT4TYPE";
	                break;
	
	            case 127: 
	                name = "INT8TYPE";
	                break;
	
	            case 55: 
	                name = "DECIMALTYPE";
	                break;
	
	            case 63: 
	                name = "NUMERICTYPE";
	                break;
	
	            case 106: 
	                name = "DECIMALNTYPE";
	                break;
	
	            case 108: 
	                name = "NUMERICNTYPE";
	                break;
	
	            case 98: 
	                name = "SSVARIANTTYPE";
	                break;
	
    			}
	                
	        // Every non-default case assigns name before breaking, so it is always set here.
	        return name;
	        }

	}
