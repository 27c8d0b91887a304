/*
 * Holds an SQL type code, an optional column name and a value shaped to that type when
 * constructed. Conversion runs once in the constructors through a fall-through switch, so a value
 * that cannot take its declared type's form drops into looser cases and may be stored unconverted.
 * The type code is kept as given either way.
 */
package TelmeTec;

import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.ParsePosition;

//
// A value with a type and name.
//
class NamedTypedValue {
    // The SQL type.
    private int type = 0;

    // The value.
    private Object value = null;

    // The column name (used for input parameters).
    private String name = null;

    //
    // Create a new value.
    //
    public NamedTypedValue(int dataType, Object value) {
        this.type = dataType;
        this.value = convertValue(dataType, value);
    }

    //
    // Create a new value with a name.
    //
    public NamedTypedValue(String columnName, int dataType, Object value) {
        this.type = dataType;
        this.value = convertValue(dataType, value);
        this.name = columnName;
    }

    //
    // Convert the input value. A failed conversion falls through to the next case.
    //
    private Object convertValue(int dataType, Object value) {
        // Null stays null for every type, before any case is tried.
        if (value == null)
            return null;

        switch (dataType) {
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                // Booleans become integers.
                try {
                    // Integer-family types take a Boolean as 1 or 0, otherwise parse the text as
                    // an int. "42" gives Integer 42, while "12.5" or "5000000000" fail int parsing
                    // and continue into the boolean case, which returns them unchanged.
                    if (value.getClass() == Boolean.class || value.getClass() == Boolean.TYPE) {
                        return ((Boolean) value).booleanValue() ? 1 : 0;
                    }
                    // Try integers.
                    return Integer.parseInt(value.toString());
                }
                catch (Exception ub) {
                }
                // Otherwise, convert as a boolean.

            case Types.BOOLEAN:
                // Only "true" and "false", ignoring case, map to 1 and 0; any other value, such as
                // "yes", is returned unchanged.
                if (value.getClass() == String.class) {
                    if (StringUtils.equalsIgnoreCase("true", value.toString()))
                        return 1;
                    if (StringUtils.equalsIgnoreCase("false", value.toString()))
                        return 0;
                }

                if (value.getClass() == Boolean.class) {
                    return ((Boolean)value).booleanValue() ? 1 : 0;
                }
                return value;

            case Types.VARCHAR:
                if (value.getClass() == String.class) {
                    return value;
                }
                // Non-string values are stored as their toString text, e.g. Integer 7 becomes "7".
                return value.toString();

            case Types.DOUBLE:
                if (value.getClass() == Double.TYPE) {
                    return value;
                }
                // Text such as "3.5" is stored as Double 3.5; unparsable text moves on to the
                // decimal case.
                try {
                    // Try doubles.
                    return Double.parseDouble(value.toString());
                }
                catch (Exception ub) {
                }
                // Otherwise, try decimals.

            case Types.DECIMAL:
                if (value.getClass() == Number.class) {
                    return value;
                }
                try {
                    DecimalFormat format = new DecimalFormat();
                    // With this set, the parser returns a BigDecimal. Its symbols follow the
                    // default locale, so whether "1,234.5" reads as 1234.5 depends on that locale.
                    format.setParseBigDecimal(true);
                    return format.parse(value.toString(), new ParsePosition(0));
                } catch (Exception ex) {
                }
                // Otherwise, try times.

            case Types.TIME:
                if (value.getClass() == Time.class) {
                    return value;
                }
                try {
                    return Time.parse(value.toString());
                }
                catch (Exception x1) {
                }
                // Otherwise, try timestamps.

            case Types.TIMESTAMP:
            case Types.DATE:
                if (value.getClass() == Timestamp.class) {
                    return value;
                }
                try {
                    // Timestamp and date types end the chain. Text is parsed by DateParser into a
                    // Timestamp, and any failure keeps the original value rather than throwing.
                    return new Timestamp(DateParser.parse(value.toString()).toDate().getTime());
                }
                catch (Exception ex) {
                    return value;
                }

            default:
                return value;
        }
    }

    //
    // The data type.
    //
    public int getType() {
        return type;
    }

    //
    // The value.
    //
    public Object getValue() {
        return value;
    }

    //
    // The column name.
    //
    public String getName() {
        return name;
    }

    public void setName(String v) {
        name = v;
    }

    //
    // Whether the value has a non-empty name.
    //
    public boolean hasName() {
        // Empty names count as absent, so "" and null both give false.
        return name != null && name.length() > 0;
    }
}
