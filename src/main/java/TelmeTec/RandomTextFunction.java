/*
 * Formats a random string of a requested length for the formatter framework, describing its one
 * optional count input in getDescription.
 */
package TelmeTec;

import java.util.Random;

public class RandomTextFunction extends AttributeFormatter implements Formatter{
  private static final Random RANDOM = new Random();

  @Override
  public String getDescription()
  {
    return
    	"<rsb:info title='[ rss:attr | randomtext([integer_count])]' desc='Returns random text for the specified amount of characters.'>" +
      "<ns prefix=Miscellaneous " +
      "   name=http://www.formatters.example/formatters/misc />" +
      "<input name='count' desc='The optional number of characters to return. The default is 8.' default='8'/>" +
      "<output desc='The random text.'/>" +
      "</rsb:info>";
  }

  @Override
  public String format(String source, String[] args) throws ServiceException
  {
    int count = 8;

    // Only a single argument is read. 8 is the fallback handed to the parser and is kept if
    // parsing throws; zero or less yields an empty string.
    if (args.length == 1) {
      try {
        count = StringUtil.parseIntOrDefault(args[0], 8);
      }
      catch (Exception e) {}
    }

    String value = "";
    for (int z = 0; z < count; z++)
    {
      // Even positions get digits, odd multiples of 3 uppercase and other odd positions lowercase.
      // So count 8 gives digit, lower, digit, upper, digit, lower, digit, lower.
      if (z % 2 == 0) {
        value += (char)(0x30 + RANDOM.nextInt(10));
      }
      else if (z % 3 == 0) {
        value += (char)(0x41 + RANDOM.nextInt(26));
      }
      else {
        value += (char)(0x61 + RANDOM.nextInt(26));
      }
    }

    return value;
  }
}
