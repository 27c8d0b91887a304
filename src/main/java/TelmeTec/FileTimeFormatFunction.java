/*
 * Formatter that parses a file time string with the default date formatter and renders it in an
 * optional output format given as the first argument, rethrowing any failure as
 * FormatterException.
 */
package TelmeTec;

/** 
Function to convert a file time to a datetime value.
*/
public class FileTimeFormatFunction extends AttributeFormatter implements Formatter {
  
  @Override
  public String getDescription() { return "<rsb:info title='[rss:attr | fromfiletime([outputformat])]' desc='Converts a valid file time to a valid datetime value formatted as specified by the parameter if one was provided.'><ns prefix='Date'           name=http://www.vendor.example/formatters/date /><input name='outputformat' desc='The optional output format specifier. Valid specifiers include d (short date pattern), D (long date pattern), f (long date/short time pattern), F (long date/time pattern), g (general short date/time pattern), G (general short date/long time pattern), r or R (RFC1123 pattern), s (sortable date/time pattern), t (short time pattern), T (long time pattern), file (Windows file time), MM/dd/yy, etc.' /><output desc='The filetime converted to a valid datetime string.'/></rsb:info>"; }
  
  @Override
  public String format(String value, String[] args) throws FormatterException {
    try {
      // With null or empty args, null is passed as the format, so the parsed value's format method
      // picks the pattern.
      return StringUtil.parseFileTime(value, DateFormatter.getDefault()).format((args != null && args.length > 0) ? args[0] : null);
    } catch (Exception e) {
      // The exception is rebuilt from this formatter's name and the cause's message.
      throw new FormatterException(StringUtil.nameOf(this), StringUtil.messageOf(e));
    }
  }
  
}
