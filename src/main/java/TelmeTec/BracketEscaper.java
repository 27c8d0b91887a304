package TelmeTec;

class BracketEscaper {

  /**
   * Single brackets are escaped with a backslash. Doubled brackets open or close a nesting level,
   * dropping one bracket at the outermost level. Example: "[[a]]" gives "[a]".
   */
  static String escapeBrackets(String s) {
    int depth = 0;
    String result = "";
    int cx = 1;

    for (; cx < s.length(); cx++) {
      char prev = s.charAt(cx - 1);
      char cur = s.charAt(cx);

      if (prev == '[') {
        if (cur == '[') {
          // new depth.
          result += '[';

          // Skips the second bracket of the pair.
          cx++;

          // keep both brackets when already nested
          if (depth++ != 0) {
            result += '[';
          }
        }
        else {
          // escape the initial bracket
          result += '\\';
          result += '[';
        }
      }
      else if (prev == ']') {
        if (cur == ']') {
          // end of depth.
          result += ']';
          cx++;

          // keep both brackets unless this closes the first level
          if (depth-- != 1) {
            result += ']';
          }
        }
        else {
          // escape the initial bracket
          result += '\\';
          result += ']';
        }
      }
      else {
        result += prev;
      }
    }

    // Appends the last character when the loop did not consume it as part of a pair. An empty
    // input throws.
    if (cx == s.length()) {
      char last = s.charAt(s.length() - 1);
      if (last == '[' || last == ']') {
        result += '\\';
      }
      result += last;
    }

    return result;
  }

}
