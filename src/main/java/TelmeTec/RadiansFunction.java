/*
 * The RADIANS formatter function: it parses its first argument as a double and returns the
 * degrees-to-radians conversion as a string. getDescription supplies the metadata markup that
 * describes the argument and the result.
 */
package TelmeTec;

public class RadiansFunction extends FunctionBase implements Formatter {
    @Override
    public String getDescription() {
        return "<rsb:info title='RADIANS ( float_expression )' desc='Returns the angle in radians of the angle in degrees.'>" + "<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />" + "<input name='float_expression' desc='The degrees of the angle as a float expression.' required='true' />" + "<output desc='The angle in radians.' xs:type='double'/>" + "</rsb:info>";
    }

    @Override
    public String evaluate(String[] args) throws ModException {
        // Only the first argument is read, and any extra arguments are ignored.
        if (args.length < 1)
            throw FunctionErrors.create("RADIANS", "You must set one parameter.", new Object[0]);
        // A one-element array that serves as the out parameter for tryParseDouble.
        double[] value = new double[1];
        if (!MathUtil.tryParseDouble(args[0], value))
            MathUtil.reportInvalidNumber("RADIANS", args[0]);
        return "" + MathUtil.toRadians(value[0]);
    }
}
