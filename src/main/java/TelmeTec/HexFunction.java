/*
 * Converts one argument to upper-case hexadecimal text. Null gives "NULL", numbers go through a
 * long, strings are encoded character by character, and any other type raises an error.
 */
package TelmeTec;

public class HexFunction extends FunctionBase {
    public HexFunction() {
        super("HEX", 12, 1, 1);
    }

    @Override
    public Object evaluate(Object[] args) throws Exception {
        checkArguments(args);

        String result = "";

        if (args[0] == null) {
            result = "null";
        } else if (args[0] instanceof Long || args[0] instanceof Integer || args[0] instanceof Double) {
            // Long.toHexString writes negative values in two's complement, so -1 yields
            // FFFFFFFFFFFFFFFF after upper-casing.
            result = Long.toHexString(ValueConverter.asLong(args[0], 0L));
        } else if (args[0] instanceof String) {
            String val = ValueConverter.asString(args[0], (String) null);
            for (int i = 0; i < val.length(); i++) {
                // Each char code is appended without leading zeros, so "Hi" becomes 48 then 69,
                // giving "4869".
                int ival = (int) val.charAt(i);

                result += Integer.toHexString(ival);
            }
        } else {
            throw FunctionErrors.create("Function", FunctionErrors.localize("The parameter is not a valid value."), new Object[0]);
        }

        return result.toUpperCase();
    }
}
