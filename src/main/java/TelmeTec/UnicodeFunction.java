package TelmeTec;

/////////////////////////////////////////////////////////////////////////
//
// UnicodeFunction
//
// Returns the Unicode value of the first character in the input string.
//
/////////////////////////////////////////////////////////////////////////


public class UnicodeFunction extends FunctionBase {
    public UnicodeFunction() {
        super("UNICODE", 4, 1, 1);
    }

    @Override
    public Object evaluate(Object[] args) throws Exception {
        checkArgs(args);

        // A null argument gives 0, not an error.
        if(args[0] == null) {
            return(new Integer(0));
        }

        String arg0 = converter.toText(args[0], (String) null);
        // Only the first UTF-16 unit is returned; an empty string throws.
        return(new Integer((int)arg0.charAt(0)));
    }
}
