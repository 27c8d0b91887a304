/*
 * Parses header-style parameter strings such as a=1; b="x" into a Vector of name/value pairs.
 * parseWithSeparator() first splits the text with a two-state scanner. It then joins continuation
 * parameters into their first part, strips the trailing * from encoded names, takes charset and
 * language from encoded values, and finally percent-decodes those values. containsName() and
 * findValue() search the result by name, ignoring case.
 */
package TelmeTec;

import java.util.Vector;

class NameValuePair {
   private String name = "";
   private String value = "";
   /**
    * Charset taken from an encoded value, the text before its first single quote.
    */
   private String prefix;
   /**
    * Language taken from the text between the two single quotes of an encoded value.
    */
   private String suffix;
   private boolean encoded = false;

   /**
    * Trims whitespace first, then drops at most one double quote at each end, so a padded, quoted
    * a b comes back as a b.
    */
   private static String extractValue(char[] bytes, int start, int end, boolean trim, boolean unquote) {
      if (trim) {
         while(start < end && Character.isWhitespace(bytes[start])) {
            ++start;
         }

         while(end > start && Character.isWhitespace(bytes[end - 1])) {
            --end;
         }
      }

      if (unquote) {
         if (start < end && bytes[start] == '"') {
            ++start;
         }

         if (start < end && bytes[end - 1] == '"') {
            --end;
         }
      }

      return new String(bytes, start, end - start);
   }

   public static Vector parse(String s) throws CryptoException {
      return parseWithSeparator(s, ';');
   }

   /**
    * A '%' together with the two characters after it becomes one byte; other bytes pass through
    * unchanged, and the collected bytes are turned into text with the given charset.
    */
   private static String decodeEncoded(String source, String charset, String language) {
      byte[] data = ByteArrayUtils.toBytes(source);
      TextBuilder sb = new TextBuilder();
      sb.setCharset(charset);
      int idx = 0;

      while(idx < data.length) {
         byte nextByte = data[idx++];
         // '%' is followed by two hex digits
         if (nextByte == 37) {
            nextByte = HexDecoder.decodeByte(data, idx);
            idx += 2;
         }

         sb.appendByte(nextByte);
      }

      return sb.getText();
   }

   /**
    * State 0 reads a name up to '='; state 1 reads the value up to the separator, ignoring
    * separators inside double quotes. Text without '=' is skipped, and in state 0 only ';'
    * restarts a name, whatever the separator. Example with ';': a=1; b="x;y" gives a=1 and b=x;y.
    */
   public static Vector parseWithSeparator(String s, char separator) throws CryptoException {
      Vector pairs = new Vector();
      int state = 0;
      int begin = 0;
      int end = 0;
      String currName = "";
      String currValue = "";
      int quotes = 0;
      char[] arrayData = new char[0];
      if (s != null && s.length() > 0) {
         arrayData = s.toCharArray();
      }

      int i = 0;
      int start = 0;
      for(; i < arrayData.length; ++i) {
         char c = arrayData[i];
         switch (state) {
         case 0:
            if (c == ';') {
               start = i + 1;
            } else if (c == '=') {
               currName = extractValue(arrayData, start, i, true, false);
               start = i + 1;
               state = 1;
            }
            break;
         case 1:
            if (c == '"') {
               quotes = quotes == 0 ? 1 : 0;
            } else if (c == separator && quotes == 0) {
               currValue = extractValue(arrayData, start, i, true, true);
               pairs.addElement(new NameValuePair(currName, currValue));
               start = i + 1;
               state = 0;
            }
         }
      }

      // A value running to the end of the text has no closing separator, so it is stored here.
      if (state == 1) {
         currValue = extractValue(arrayData, start, i, true, true);
         pairs.addElement(new NameValuePair(currName, currValue));
      }

      currName = "";
      String baseName = "";
      currValue = "";
      NameValuePair basePair = null;

      // Continuation parameters (name*1, name*2, ...) are appended to the first part (name*0)
      for(int pairIndex = 0; pairIndex < pairs.size(); ++pairIndex) {
         NameValuePair pair = (NameValuePair)pairs.elementAt(pairIndex);
         currName = pair.getName();
         currValue = pair.getValue();
         int starIndex = currName.indexOf("*0");
         // A name such as title*0 or title*0* marks a first part: its stored name becomes title,
         // and later pairs whose names start with title* have their values appended to it.
         if (starIndex > 0) {
            baseName = currName.substring(0, starIndex + 1);
            basePair = pair;
            pair.setName(currName.substring(0, starIndex));
         }

         if (currName.endsWith("*")) {
            if (starIndex < 0) {
               pair.setName(currName.substring(0, currName.length() - 1));
            }

            int firstQuoteIdx = currValue.indexOf('\'', 0);
            int secondQuoteIdx = currValue.indexOf('\'', firstQuoteIdx + 1);
            // firstQuoteIdx > 0 requires a non-empty charset; utf-8'en'text leaves charset utf-8,
            // language en and value text.
            if (firstQuoteIdx > 0 && secondQuoteIdx > firstQuoteIdx) {
               String charset = currValue.substring(0, firstQuoteIdx);
               String lang = currValue.substring(firstQuoteIdx + 1, secondQuoteIdx);
               currValue = currValue.substring(secondQuoteIdx + 1);
               pair.prefix = charset;
               pair.suffix = lang;
            }

            // Set even when the value has no charset quotes, so it is still percent-decoded.
            pair.encoded = true;
            pair.setValue(currValue);
         }

         if (basePair != null && starIndex < 0) {
            if (currName.startsWith(baseName)) {
               basePair.setValue(basePair.getValue() + currValue);
               pairs.removeElementAt(pairIndex);
            } else {
               basePair = null;
               baseName = "";
            }

            // Steps back, either to visit the element that slid into this slot after the removal,
            // or to revisit a pair that did not match now that no base part is active.
            --pairIndex;
         }
      }

      // Decoding runs after the parts are joined, so each joined value is decoded as a whole.
      for(int pairIndex = 0; pairIndex < pairs.size(); ++pairIndex) {
         NameValuePair pair = (NameValuePair)pairs.elementAt(pairIndex);
         if (pair.encoded) {
            pair.decodeValue();
         }
      }

      return pairs;
   }

   public static boolean containsName(Vector values, String name) {
      for(int i = 0; i < values.size(); ++i) {
         NameValuePair pair = (NameValuePair)values.elementAt(i);
         if (pair.matchesName(name)) {
            return true;
         }
      }

      return false;
   }

   /**
    * The first match wins, ignoring case; a missing name gives an empty string rather than null,
    * so containsName() is needed to tell absence from an empty value.
    */
   public static String findValue(Vector values, String name) {
      for(int i = 0; i < values.size(); ++i) {
         NameValuePair pair = (NameValuePair)values.elementAt(i);
         if (pair.matchesName(name)) {
            return pair.getValue();
         }
      }

      return "";
   }

   public NameValuePair(String name, String value) {
      this.name = name;
      this.value = value;
   }

   public void setName(String value) {
      this.name = value;
   }

   public String getName() {
      return this.name;
   }

   public void setValue(String value) {
      this.value = value;
   }

   public String getValue() {
      return this.value;
   }

   /**
    * Compares ignoring case; a null argument throws NullPointerException.
    */
   public boolean matchesName(String name) {
      return name.equalsIgnoreCase(this.name);
   }

   @Override
   public String toString() {
      return this.name + "=\"" + this.value + "\"";
   }

   private void decodeValue() {
      if (this.encoded) {
         String result = decodeEncoded(this.value, this.prefix, this.suffix);
         this.value = result;
      }
   }
}
