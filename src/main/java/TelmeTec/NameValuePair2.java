package TelmeTec;

import java.util.Vector;

/**
 * A name/value pair that can be parsed from separated text and joined back into it.
 */
class NameValuePair2
{
  // Static

  //  Parsing states.

  private static final int STATE_NAME  = 0;
  private static final int STATE_VALUE = 1;

  // NameValuePair2 properties.

  private String name  = "";
  private String value = "";

  // Utility functions.

  private static String extractTrimmed
    (char[] ca,
     int start, int end,
     boolean trim, boolean unquote)
  {
    // Whitespace is trimmed before quotes are removed, so spaces inside quotes remain. Each end
    // loses at most one quote, independently; for example `"abc` gives `abc`.
    if (trim)
    {
      for ( ; start < end && isWhitespace (ca [start]); start++);
      for ( ; end > start && isWhitespace (ca [end-1]); end--);
    }

    if (unquote)
    {
      if (start < end && ca [start] == '"') start++;
      if (start < end && ca [end-1] == '"') end--;
    }

    return new String (ca, start, end - start);
  }

  private static boolean isWhitespace (char c)
  {
    return Character.isWhitespace (c);
  }

  // Static NameValuePair2 Parse methods.

  /**
   *  Parse a string into a list of NameValuePair2 entries.  Syntax
   *  for the string is:
   *
   *  <p><code>parameter[=[value]] separator [parameter[=[value]] ...]</code>
   *
   *  <p>Where all or part of any parameter value can be enclosed
   *  in double quotes.  Space is trimmed from both sides of names
   *  and values.  If the string is empty, the result is an
   *  empty Vector.
   */

  public static Vector parse (String s, char separator)
    throws CodecException
  {
    Vector nvpl = new Vector();
    parseInto (nvpl, s, separator);
    return nvpl;
  }

  /**
   *  Parse a string into a Vector of NameValuePair2 entries.  Syntax
   *  for the string is:
   *
   *  <p><code>parameter[=[value]] separator [parameter[=[value]] ...]</code>
   */

  public static Vector parseInto (Vector nvpl, String s, char separator)
    throws CodecException
  {
    int state = STATE_NAME;
    int pstart = 0;
    int i = 0, j = 0;

    String p = "";        // Parameter label.
    String v = "";        // Parameter value.
    String t = "";        //  Temporary value.

    // Parse loop.

    boolean inq = false;
    // s must not be null.
    char [] a = s.toCharArray();
    int pos = 0;

    for ( ; pos < a.length; pos++)
    {
      char c = a [pos];

      switch (state)
      {
        case STATE_NAME:
          // In the name state quotes have no meaning.
          if (c == '=')
          {
            p = extractTrimmed (a, pstart, pos, true, false);
            pstart = pos + 1;
            state = STATE_VALUE;
          }
          else if (c == separator)
          {
            // A separator without '=' adds the name with an empty value. Empty segments such as
            // "a;;b" add an entry with an empty name.
            p = extractTrimmed (a, pstart, pos, true, false);
            nvpl.addElement
              (new NameValuePair2 (p, ""));
            pstart = pos + 1;
          }
          break;
        case STATE_VALUE:
          // A quote toggles quoting, and separators inside quotes belong to the value. For example
          // `a="x;y";b` gives a = x;y and b = "".
          if (c == '"') inq = !inq;
          else if (c == separator && !inq)
          {
            v = extractTrimmed (a, pstart, pos, true, true);
            nvpl.addElement (new NameValuePair2 (p, v));
            pstart = pos + 1;
            state = STATE_NAME;
          }
      }
    }

    // We are still in value state, so assume last param and value.

    if (state == STATE_VALUE)
    {
      v = extractTrimmed (a, pstart, pos, true, true);
      nvpl.addElement
        (new NameValuePair2 (p, v));
    }
    // Otherwise a trailing name without a value is left.
    else if (pos > pstart)
    {
      // Input ending in a separator adds nothing more here.
      t = extractTrimmed (a, pstart, pos, true, false);
      nvpl.addElement
        (new NameValuePair2 (t, ""));
    }

    return nvpl;
  }

  /**
   *  Join a vector of nvp strings into a single formatted string.
   */

  public static String join (Vector nvpl)
  {
    // The default separator is ";".
    return join (nvpl, ";");
  }

  /**
   *  Join a vector of nvp strings into a single formatted string.
   */

  public static String join (Vector nvpl, String separator)
  {
    StringBuffer joinBuffer = new StringBuffer();

    for (int i = 0; i < nvpl.size(); i++)
    {
      // Each pair is written as name="value".
      joinBuffer.append
        (((NameValuePair2) nvpl.elementAt (i)).toString());

      if (i < nvpl.size() - 1)
        joinBuffer.append (separator);
    }

    return joinBuffer.toString();
  }

  /**
   *  Lookup a parameter and return its value.  Returns empty
   *  string if the value can't be found.
   */

  public static String lookupValue (Vector nvpl, String pname)
  {
    for (int i = 0; i < nvpl.size(); i++)
    {
      NameValuePair2 pt =
        (NameValuePair2) nvpl.elementAt (i);

      // Matching ignores case and the first match wins; pname must not be null.
      if (pt.nameEquals (pname))
        return pt.getValue();
    }

    return "";
  }

  // Constructors.

  public NameValuePair2 (String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  // Accessors.

  public void setName (String value)
    {name = value;}

  public String getName()
    {return name;}

  public void setValue (String value)
    {this.value = value;}

  public String getValue()
    {return value;}

  public boolean nameEquals (String other)
    {return other.equalsIgnoreCase (name);}

  @Override
  public String toString()
    {return name + "=\"" + value + "\"";}
}
