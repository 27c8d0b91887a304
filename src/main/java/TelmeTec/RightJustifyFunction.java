/*
 * Formatter that left-pads a value to a given width and describes its parameters in the info block
 * returned by getDescription().
 */
package TelmeTec;

public class RightJustifyFunction extends AttributeFormatter implements Formatter {
	public RightJustifyFunction() {
	}

	@Override
	public String getDescription() {
		return
				"<rsb:info title='[rss:attr | rjust(integer_width[, character])]' desc='Returns the right-justified attribute value in a string of length specified by the second parameter. Padding is done using the fillchar specified by the first parameter.'>" +
					"<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
					"<input name='width'     desc='The total width of the output string.' required='true'/>" +
					"<input name='character' desc='The optional character used for padding, if not specified this defaults to a space.' default=' ' />" +
					"<output desc='The string right justified with the required padding.  The original string is returned if the requested width is less than length of the attribute.'/>" +
				"</rsb:info>";
	}

	@Override
	public String format(String value, String[] params) throws ServiceException {
		if (params.length < 1) {
			throw new ServiceException(StringUtil.nameOf(this), "You must set at least one parameter.");
		}

		char fillChar = ' ';

		if (params.length > 1) {
			// Only the first character of the second parameter is used; an empty string there
			// throws StringIndexOutOfBoundsException.
			fillChar = params[1].charAt(0);
		}

		int len = StringUtil.parseInt(params[0], 0);

		// For value "42" with params {"5", "0"}, 3 fill characters are needed, giving "00042". A
		// width at or below the value's length returns the value unchanged.
		if (value.length() < len) {
			int fill = len - value.length();
			String prefix = "";

			for (int stat = 0; stat < fill; stat++) {
				prefix += fillChar;
			}

			return prefix + value;
		} else {
			return (value);
		}
	}
}
