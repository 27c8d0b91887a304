/*
 * Formats a date string as its year, using the optional first parameter as the input format. Any
 * failure becomes an OperationException carrying the class name and the cause's message.
 */
package TelmeTec;

public class YearFunction extends AttributeFormatter implements Formatter {

    @Override
    public String getDescription() {
        return "<rsb:info title='[rss:attr | " + StringUtils.getName(this) + "([inputformat])]' desc='Returns the year component of the date represented by the attribute value.'>"
                + "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />"
                + "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>"
                + "<output desc='The year.'/>"
                + "</rsb:info>";
    }

    @Override
    public String format(String dateString, String[] params) throws OperationException {
        try {
            String format = null;
            // Null or empty params leave format null, which the description calls autodetection.
            if (params != null && params.length > 0) {
                format = params[0];
            }

            // The year of the parsed value is turned into text by StringUtils.toText.
            return StringUtils.toText(StringUtils.parseDate(dateString, DateParser.defaults(), format).getYear());
        } catch (Exception ex) {
            throw new OperationException(StringUtils.getName(this), StringUtils.getMessage(ex));
        }
    }
}
