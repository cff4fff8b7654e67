package oracle.ord.media.img;

/**
 * The tokenizer of the process command. It walks a string with a current
 * position; a number or pattern that is not there throws ImgException 530
 * ("no further value") and consumes nothing.
 */
class StringParser {
  private static final String BLANKS = " \t\r\n";
  private final String m_data;
  private int m_pos;

  StringParser(String data) {
    // Null data parses as empty.
    m_data = data == null ? "" : data;
  }

  String getData() {
    return m_data;
  }

  int getCurrentPos() {
    return m_pos;
  }

  /** The current character, or 0 at the end of the data. */
  char currentChar() {
    return m_pos < m_data.length() ? m_data.charAt(m_pos) : 0;
  }

  boolean hasMoreTokens() {
    return m_pos < m_data.length();
  }

  StringParser skip() {
    return skip(BLANKS);
  }

  /** Skips any run of the given characters. */
  StringParser skip(String chars) {
    while (m_pos < m_data.length() && chars.indexOf(m_data.charAt(m_pos)) >= 0) {
      m_pos++;
    }
    return this;
  }

  /** Moves to the next of the given characters, or to the end. */
  StringParser skipTo(String chars) {
    while (m_pos < m_data.length() && chars.indexOf(m_data.charAt(m_pos)) < 0) {
      m_pos++;
    }
    return this;
  }

  StringParser skipChar() {
    if (m_pos < m_data.length()) {
      m_pos++;
    }
    return this;
  }

  void rewind(int n) {
    // Rewinding never goes before the start.
    m_pos = Math.max(0, m_pos - n);
  }

  String nextToken() throws ImgException {
    return nextToken(BLANKS);
  }

  /** The next run of characters up to one of the delimiters, leading delimiters skipped. */
  String nextToken(String delims) throws ImgException {
    skip(delims);
    int start = m_pos;
    skipTo(delims);
    if (start == m_pos) {
      throw new ImgException("Parse failure: no next token", 530);
    }
    return m_data.substring(start, m_pos);
  }

  /** The integer at the current position: an optional sign and digits. */
  int nextInteger() throws ImgException {
    // A sign alone is not an integer, so "-" throws and consumes nothing.
    int end = digits(sign(m_pos));
    if (end == sign(m_pos)) {
      throw new ImgException("Parse failure: no next integer", 530);
    }
    int start = m_pos;
    try {
      return Integer.parseInt(take(end));
    } catch (NumberFormatException e) {
      // A value past int range, such as "99999999999", throws with the position restored.
      m_pos = start;
      throw new ImgException("Parse failure: no next integer", 530);
    }
  }

  /** The next token up to one of the delimiters, as an integer. */
  int nextInteger(String delims) throws ImgException {
    int start = m_pos;
    try {
      return Integer.parseInt(nextToken(delims));
    } catch (NumberFormatException e) {
      m_pos = start;
      throw new ImgException("Parse failure: no next integer", 530);
    }
  }

  /** The number at the current position: sign, digits, decimal point, digits, exponent. */
  double nextFloat() throws ImgException {
    int start = sign(m_pos);
    int end = digits(start);
    int intEnd = end;
    if (end < m_data.length() && m_data.charAt(end) == '.') {
      end = digits(end + 1);
    }
    // This rejects "", "+", "." and "-.", and accepts "5." and ".5".
    if (end == start || (end == start + 1 && intEnd == start)) {
      throw new ImgException("Parse failure: no next float", 530);
    }
    if (end < m_data.length() && Character.toLowerCase(m_data.charAt(end)) == 'e') {
      int exp = digits(sign(end + 1));
      // An exponent is taken only with digits. "2e" yields 2 and leaves "e" unread.
      if (exp > sign(end + 1)) {
        end = exp;
      }
    }
    return Double.parseDouble(take(end));
  }

  /** The index of the first pattern found at the current position, ignoring case, and moves past it. */
  int nextPattern(String[] patterns) throws ImgException {
    for (int i = 0; i < patterns.length; i++) {
      // The first match in array order wins. A pattern that is a prefix of another must come after
      // it, or "max" would take "maxScale".
      if (m_data.regionMatches(true, m_pos, patterns[i], 0, patterns[i].length())) {
        m_pos += patterns[i].length();
        return i;
      }
    }
    throw new ImgException("Parse failure: no matching pattern", 530);
  }

  private int sign(int at) {
    return at < m_data.length() && "+-".indexOf(m_data.charAt(at)) >= 0 ? at + 1 : at;
  }

  private int digits(int at) {
    while (at < m_data.length() && Character.isDigit(m_data.charAt(at))) {
      at++;
    }
    return at;
  }

  private String take(int end) {
    String s = m_data.substring(m_pos, end);
    m_pos = end;
    return s;
  }
}
