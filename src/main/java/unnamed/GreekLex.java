package unnamed;

/**
 * Scanner that turns ASCII-encoded Greek text into Unicode characters,
 * one character per call of <code>yylex()</code>.
 */
public class GreekLex implements Lex {

  /** This character denotes the end of file */
  final public static int YYEOF = -1;

  /** initial size of the lookahead buffer */
  final private static int YY_BUFFERSIZE = 16384;

  /** lexical states */
  final public static int YYINITIAL = 0;

  /** 
   * Translates characters to character classes
   */
  final private static String yycmap_packed = 
    "\n\0\1\0\27\0\1\27\1\17\1\0\1\31\2\0\2\4\1\11\1\7\1\0\1\3"+
    "\1\0\1\5\1\0\1\14\1\20\1\22\1\23\1\21\2\30\1\25\1\32\1\33"+
    "\2\0\1\5\1\0\1\15\1\0\1\1\3\2\1\1\2\2\2\1\5\2"+
    "\1\1\2\2\1\12\1\13\1\2\1\1\1\16\1\1\3\2\1\24"+
    "\1\5\1\26\1\10\1\10\1\0\1\1\3\2\1\1\2\2\2\1"+
    "\5\2\1\1\2\2\1\12\1\13\1\2\1\1\1\16\1\1\3\2"+
    "\1\0\1\6\60\0\1\3\uff52\0";

  /** 
   * Translates characters to character classes
   */
  final private static char [] yycmap = yy_unpack_cmap(yycmap_packed);

  /** 
   * Translates a state to a row index in the transition table
   */
  final private static int yy_rowMap[] = { 
        0,    28,    56,    28,    28,    84,   112,   140, 
       28,    28,   168,   196,   224,   252,   280,    28, 
      308,   336,    28,    28,    28,   364,   392,    28, 
       28,    28,   420,   448,   476,    28,    28,    28, 
       28,    28,   504,    28,    28,    28,    28,    28, 
      532,    28,   560,    28,    28,    28
    };

  /** 
   * The packed transition table of the DFA
   */
  final private static String yy_packed0 = 
    "\1\2\1\3\1\4\1\2\5\5\1\6\1\7\1\b"+
    "\1\2\1\t\1\n\1\13\4\2\1\f\1\2\1\r"+
    "\1\16\1\2\1\17\1\2\1\20\40\0\1\21\1\22"+
    "\1\23\1\24\1\25\24\0\1\26\2\0\1\27\33\0"+
    "\1\30\27\0\1\31\3\0\5\31\3\0\1\32\1\33"+
    "\2\0\1\32\1\31\1\32\11\31\20\0\1\34\1\35"+
    "\2\36\24\0\1\37\3\0\4\37\1\0\1\37\2\0"+
    "\1\37\17\0\1\40\3\0\4\40\1\0\1\40\2\0"+
    "\1\40\17\0\1\41\3\0\4\41\4\0\1\41\17\0"+
    "\1\42\3\0\4\42\1\0\1\42\2\0\1\42\1\0"+
    "\1\42\6\0\1\43\1\44\33\0\1\45\1\46\34\0"+
    "\1\47\24\0\1\50\3\0\1\51\26\0\1\31\3\0"+
    "\5\31\3\0\1\31\3\0\14\31\20\0\1\52\35\0"+
    "\1\53\17\0\1\54\26\0\1\55\54\0\1\56\11\0";

  /** 
   * The transition table of the DFA
   */
  final private static int yytrans[];

  /* error codes */
  final private static int YY_UNKNOWN_ERROR = 0;
  final private static int YY_ILLEGAL_STATE = 1;
  final private static int YY_NO_MATCH = 2;
  final private static int YY_PUSHBACK_2BIG = 3;

  /* error messages for the codes above */
  final  private static String YY_ERROR_MSG[] = {
    "Unkown internal scanner error",
    "Internal error: unknown state",
    "Error: could not match input",
    "Error: pushback value was too large"
  };

  /**
   * YY_ATTRIBUTE[aState] contains the attributes of state <code>aState</code>
   */
  private final static byte YY_ATTRIBUTE[] = {
     0,  9,  1,  9,  9,  1,  1,  3,  9,  9,  1,  1,  1,  1,  1,  9,
     1,  1,  9,  9,  9,  0,  0,  9, 13,  9,  0,  1,  1,  9,  9,  9,
     9,  9,  1,  9,  9,  9,  9,  9,  0,  9,  0,  9,  9,  9
  };

  /** the input device */
  private java.io.Reader yy_reader;

  /** the current state of the DFA */
  private int yy_state;

  /** the current lexical state */
  private int yy_lexical_state = YYINITIAL;

  /** this buffer contains the current text to be matched and is
      the source of the yytext() string */
  private char yy_buffer[] = new char[YY_BUFFERSIZE];

  /** the textposition at the last accepting state */
  private int yy_markedPos;

  /** the textposition at the last state to be included in yytext */
  private int yy_pushbackPos;

  /** the current text position in the buffer */
  private int yy_currentPos;

  /** startRead marks the beginning of the yytext() string in the buffer */
  private int yy_startRead;

  /** endRead marks the last character in the buffer, that has been read
      from input */
  private int yy_endRead;

  /** number of newlines encountered up to the start of the matched text */
  private int yyline;

  /** the number of characters up to the start of the matched text */
  private int yychar;

  /**
   * the number of characters from the last newline up to the start of the 
   * matched text
   */
  private int yycolumn;

  /** 
   * yy_atBOL == true <=> the scanner is currently at the beginning of a line
   */
  private boolean yy_atBOL = true;

  /** yy_atEOF == true <=> the scanner is at the EOF */
  private boolean yy_atEOF;

  /* user code: */
 static final char BRACEL = '\u007b';
 static final char BRACER = '\u007d';
 /**
  * Breathing values form the tens digit and accent values the units digit of the key used in
  * diacritic().
  */
 static final int PSILI = 1;
 static final int DASIA = 2;
 static final int ACUTE = 1;
 static final int GRAVE = 2;
 static final int CIRC = 3;
 static final String ALPHA_TABLE = "ABGDEZHQIKLMNCOPRJSTUFXYW";
 static final String INTERNAL_ERROR = "Internal lexer error";

  static {
    // Unpacked once when the class loads, before any scanner instance can use yytrans.
    yytrans = yy_unpack();
  }

  /** 
   * Unpacks the compressed dfa transition table.
   */
  private static int [] yy_unpack(){
    // 588 entries: the highest row offset in yy_rowMap is 560, plus one row of 28.
    int [] trans = new int[588];
    int offset = 0;
    offset = yy_unpack(yy_packed0, offset, trans);
    return trans;
  }

  /** 
   * Unpacks the compressed dfa transition table.
   */
  private static int yy_unpack(String packed, int offset, int [] trans){
    int i = 0;       /* index in packed string  */
    int j = offset;  /* index in unpacked array */
    int l = packed.length();
    int count;
    int value;

    while (i < l){
      /* number of transitions with same target */
      count = packed.charAt(i++);

      /* target */
      value = packed.charAt(i++);
      // Stored values are target states plus one, so a packed 0 unpacks to -1, the no-transition
      // marker.
      value--;
      // The do-while writes at least one entry per pair, even when the count is 0.
      do trans[j++] = value; while (--count > 0);
    }

    // Returns the next free index, so a further packed string could continue at that offset.
    return j;
  }


  /** 
   * Unpacks the compressed character translation table.
   */
  private static char [] yy_unpack_cmap(String packed){
    char [] map = new char[0x10000];
    int i = 0;  /* index in packed string  */
    int j = 0;  /* index in unpacked array */

    int count;
    char value;
    // Only the first 142 chars are read, as count/value pairs. Chars not covered by the counts
    // keep class 0.
    while (i < 142){
      /* number of characters that map to the same character class */
      count = packed.charAt(i++);

      /* character equivalence class */
      value = packed.charAt(i++);
       do map[j++] = value; while (--count > 0);
    }
    return map;
  }
  boolean uppercase = false;
  int pneuma = 0;
  int accent = 0;
  /**
   * Combines the breathing (pneuma, 1 or 2) and accent (0 to 3) last stored in the fields into an
   * offset 0..7 within a block of eight precomposed forms. For example, pneuma 2 with accent 1
   * gives key 21 and offset 5, so vowel1('A') yields 0x1f05. Any other combination throws. The
   * fields persist between calls, so each caller sets both first.
   */
  public int diacritic() throws LexException {
    int val = pneuma*10+accent;
    switch (val) {
    case 10: return 0;
    case 11: return 4;
    case 12: return 2;
    case 13: return 6;
    case 20: return 1;
    case 21: return 5;
    case 22: return 3;
    case 23: return 7;
    default: throw new LexException(INTERNAL_ERROR);
    }
  }
  public int vowel1(char c) throws LexException {
    switch (c) {
    case 'A': return 0x1f00;
    case 'E': return 0x1f10;
    case 'H': return 0x1f20;
    case 'I': return 0x1f30;
    case 'O': return 0x1f40;
    case 'U': return 0x1f50;
    case 'W': return 0x1f60;
    default: throw new LexException(INTERNAL_ERROR);
    }
  }
  public int vowel2(char c) throws LexException {
    switch (c) {
    case 'A': return 0x1f70;
    case 'E': return 0x1f72;
    case 'H': return 0x1f74;
    case 'I': return 0x1f76;
    case 'O': return 0x1f78;
    case 'U': return 0x1f7a;
    case 'W': return 0x1f7c;
    default: throw new LexException(INTERNAL_ERROR);
    }
  }
  public int vowel3(char c) throws LexException {
    switch (c) {
    case 'A': return 0x1fb6;
    case 'H': return 0x1fc6;
    case 'I': return 0x1fd6;
    case 'U': return 0x1fe6;
    case 'W': return 0x1ff6;
    default: throw new LexException("Can't place circumflex on \""+c+
                                    "\" at character "+yychar);
    }
  }
  public int vowel4(char c) throws LexException {
    switch (c) {
    case 'A': return 0x1f80;
    case 'H': return 0x1f90;
    case 'W': return 0x1fa0;
    default: throw new LexException("Can't place iota subscript on \""+c+
                                    "\" at character "+yychar);
    }
  }
  public int vowel5(char c) throws LexException {
    switch (c) {
    case 'A': return 0x1fb2;
    case 'H': return 0x1fc2;
    case 'W': return 0x1ff2;
    default: throw new LexException("Can't place iota subscript on \""+c+
                                    "\" at character "+yychar);
    }
  }
  public int vowel6(char c) throws LexException {
    switch (c) {
    case 'I': return 0x1fd2;
    case 'U': return 0x1fe2;
    default: throw new LexException("Can't place dieresis on \""+c+
                                    "\" at character "+yychar);
    }
  }
  /**
   * Applies the one-shot uppercase flag and clears it, so it affects only the next composed
   * character. Upper-casing works on the final code point, e.g. 0x3b1 becomes 0x391.
   */
  public Character compose(int c) {
    if (uppercase) {
      uppercase = false;
      return new Character(Character.toUpperCase((char)c));
    }
    else {
      return new Character((char)c);
    }
  }


  /**
   * Creates a new scanner
   * There is also a java.io.InputStream version of this constructor.
   *
   * @param   in  the java.io.Reader to read input from.
   */
  public GreekLex(java.io.Reader in) {
    this.yy_reader = in;
  }

  /**
   * Creates a new scanner.
   * There is also java.io.Reader version of this constructor.
   *
   * @param   in  the java.io.Inputstream to read input from.
   */
  public GreekLex(java.io.InputStream in) {
    // Decodes the stream with the platform default charset.
    this(new java.io.InputStreamReader(in));
  }

  /** 
   * Returns the next input character, refilling the buffer when needed.
   *
   * @return      the next character, or <code>YYEOF</code> at end of input.
   * 
   * @exception   java.io.IOException  if any I/O-Error occurs
   */
  private int yy_advance() throws java.io.IOException {

    /* standard case */
    if (yy_currentPos < yy_endRead) return yy_buffer[yy_currentPos++];

    /* nothing more to read */
    if (yy_atEOF) return YYEOF;

    /* first: make room (if you can) */
    if (yy_startRead > 0) {
      // Discards text before the current match to reuse the space. Every stored position below
      // must shift by the same amount, or it would point at the wrong text.
      System.arraycopy(yy_buffer, yy_startRead, 
                       yy_buffer, 0, 
                       yy_endRead-yy_startRead);

      /* translate stored positions */
      yy_endRead-= yy_startRead;
      yy_currentPos-= yy_startRead;
      yy_markedPos-= yy_startRead;
      yy_pushbackPos-= yy_startRead;
      yy_startRead = 0;
    }

    /* is the buffer big enough? */
    if (yy_currentPos >= yy_buffer.length) {
      /* if not: blow it up */
      char newBuffer[] = new char[yy_currentPos*2];
      // The buffer grows only when the current position has reached its end; the old contents keep
      // their positions.
      System.arraycopy(yy_buffer, 0, newBuffer, 0, yy_buffer.length);
      yy_buffer = newBuffer;
    }

    /* finally: fill the buffer with new input */
    int numRead = yy_reader.read(yy_buffer, yy_endRead, 
                                            yy_buffer.length-yy_endRead);

    // End of stream is returned here without setting yy_atEOF; only yyclose sets it.
    if (numRead == -1) return YYEOF;

    yy_endRead+= numRead;  

    return yy_buffer[yy_currentPos++];
  }


  /** 
   * Closes the input stream.
   */
  final public void yyclose() throws java.io.IOException {
    yy_atEOF = true;            /* indicate end of file */
    // With endRead equal to startRead no buffered text remains, and with yy_atEOF set, yy_advance
    // returns YYEOF at once.
    yy_endRead = yy_startRead;  /* invalidate buffer    */

    if (yy_reader != null)
      yy_reader.close();
  }


  /**
   * Closes the current stream, and resets the
   * scanner to read from a new input stream.
   *
   * All internal variables are reset, the old input stream 
   * <b>cannot</b> be reused (internal buffer is discarded and lost).
   * Lexical state is set to <tt>YYINITIAL</tt>.
   *
   * @param reader   the new input stream 
   */
  final public void yyreset(java.io.Reader reader) throws java.io.IOException {
    // yyclose also closes the old reader before the new one is installed.
    yyclose();
    yy_reader = reader;
    yy_atBOL  = true;
    yy_atEOF  = false;
    yy_startRead = 0;
    yy_endRead = 0;
    yy_pushbackPos = 0;
    yy_markedPos = 0;
    yy_currentPos = 0;
    yycolumn = 0;
    yychar = 0;
    yyline = 0;
    yy_lexical_state = YYINITIAL;
  }


  /**
   * Returns the current lexical state.
   */
  final public int yystate() {
    return yy_lexical_state;
  }


  /**
   * Enters a new lexical state
   *
   * @param newState the new lexical state
   */
  final public void yybegin(int newState) {
    yy_lexical_state = newState;
  }


  /**
   * Returns the text matched by the current regular expression.
   */
  final public String yytext() {
    // The text runs to the last accepting position, not to how far the DFA read ahead.
    return new String( yy_buffer, yy_startRead, yy_markedPos-yy_startRead );
  }


  /**
   * Returns the character at position <tt>pos</tt> from the 
   * matched text. 
   * 
   * It is equivalent to yytext().charAt(pos), but faster
   *
   * @param pos the position of the character to fetch. 
   *            A value from 0 to yylength()-1.
   *
   * @return the character at position pos
   */
  final public char yycharat(int pos) {
    // pos is not checked against yylength(); only the buffer bounds it.
    return yy_buffer[yy_startRead+pos];
  }


  /**
   * Returns the length of the matched text region.
   */
  final public int yylength() {
    return yy_markedPos-yy_startRead;
  }


  /**
   * Reports an error that occured while scanning.
   *
   * In a wellformed scanner (no or only correct usage of 
   * yypushback(int) and a match-all fallback rule) this method 
   * will only be called with things that "Can't Possibly Happen".
   * If this method is called, something is seriously wrong
   * (e.g. a faulty scanner).
   *
   * Usual syntax/scanner level error handling should be done
   * in error fallback rules.
   *
   * @param   errorCode  the code of the errormessage to display
   */
  private void yy_ScanError(int errorCode) {
    String message;
    try {
      // Unknown codes fall back to the generic message. The result is an Error, not a
      // LexException, so callers catching LexException do not see it.
      message = YY_ERROR_MSG[errorCode];
    }
    catch (ArrayIndexOutOfBoundsException e) {
      message = YY_ERROR_MSG[YY_UNKNOWN_ERROR];
    }

    throw new Error(message);
  } 


  /**
   * Pushes the specified amount of characters back into the input stream.
   *
   * They will be read again by then next call of the scanning method
   *
   * @param number  the number of characters to be read again.
   *                This number must not be greater than yylength()!
   */
  private void yypushback(int number)  {
    if ( number > yylength() )
      yy_ScanError(YY_PUSHBACK_2BIG);

    // Only the match end moves; the next yylex call starts scanning from there.
    yy_markedPos -= number;
  }


  /**
   * Resumes scanning until the next regular expression is matched,
   * the end of input is encountered or an I/O-Error occurs.
   *
   * @return      the next token
   * @exception   java.io.IOException  if any I/O-Error occurs
   */
  public Character yylex() throws java.io.IOException, LexException {
    int yy_input;
    int yy_action;

    // Stays -1 until a state with attribute bit 2 records a position.
    yy_pushbackPos = -1;

    while (true) {

      // yychar advances by the previous match before a new one starts, so error messages report
      // the offset of the current match's first character.
      yychar+= yylength();

      yy_action = -1;

      // The next match starts where the last accepted one ended, which drops any lookahead read
      // beyond it.
      yy_currentPos = yy_startRead = yy_markedPos;

      yy_state = yy_lexical_state;

      boolean yy_was_pushback = false;

      yy_forAction: {
        while (true) {

          yy_input = yy_advance();
          if (yy_input == YYEOF) break yy_forAction;

          // Each DFA row holds 28 entries, one per character class, so the next state is the row
          // start plus the class of the input char. yycmap spans all 0x10000 chars, so any char
          // read is in range.
          int yy_next = yytrans[ yy_rowMap[yy_state] + yycmap[yy_input] ];
          // -1 (a packed 0, see yy_unpack) means no transition; the last accepting state seen, if
          // any, decides the action.
          if (yy_next == -1) break yy_forAction;
          yy_state = yy_next;

          // Attribute bits: 1 marks an accepting state, 2 records a pushback position, 4 says the
          // match ends at that recorded position, and 8 means no longer match is possible, so
          // scanning stops at once.
          int yy_attributes = YY_ATTRIBUTE[yy_state];
          if ( (yy_attributes & 2) > 0 )
            yy_pushbackPos = yy_currentPos;
      
          if ( (yy_attributes & 1) > 0 ) {
            yy_was_pushback = (yy_attributes & 4) > 0;
            yy_action = yy_state; 
            yy_markedPos = yy_currentPos;
            if ( (yy_attributes & 8) > 0 ) break yy_forAction;
          }
        }
      }

      // For a pushback state the match is cut back to the recorded position, so the trailing
      // lookahead is scanned again on the next call.
      if (yy_was_pushback)
        yy_markedPos = yy_pushbackPos;

      switch (yy_action) {

        // Characters passed through unchanged clear the uppercase flag without applying it.
        case 1: 
          {  uppercase = false;
                  return new Character(yycharat(0));  }
        case 47: break;
        case 2: 
        case 3: 
        case 6: 
        case 7: 
          {  // plain letters, only works for ASCII characters
                     char c = Character.toUpperCase(yycharat(0));
                     // The index in ALPHA_TABLE plus 0x3b1 gives the lowercase Greek letter. For
                     // example, 'b' becomes 'B' at index 1, giving 0x3b2, and 'w' becomes 'W' at
                     // index 24, giving 0x3c9.
                     return compose(ALPHA_TABLE.indexOf(c)+0x3b1);  }
        case 48: break;
        case 4: 
          {  uppercase = false;
                  throw new LexException("Invalid \"" + yytext() + "\""+ 
                                         " at character " + yychar);  }
        case 49: break;
        // Sets the flag and returns nothing. The break below continues the outer loop, so this
        // marker yields no character and capitalises the next composed one.
        case 5: 
          {  uppercase = true;  }
        case 50: break;
        case 8: 
          {  return compose(0x323);  }
        case 51: break;
        case 9: 
          {  return compose(0x3dc);  }
        case 52: break;
        case 10: 
        case 27: 
        case 28: 
        case 29: 
          {  if (yylength()==1) {
                        return compose(0x2b9);
                     } else {
                        switch (yycharat(1)) {
                         case '2': return compose(0x3da);
                         case '3': return compose(0x3de);
                         case '4': return compose(0x3db);
                         case '5': return compose(0x3e0);
                         default: throw new LexException(INTERNAL_ERROR);
                        }
                     }  }
        case 53: break;
        case 11: 
        case 30: 
          {  uppercase=false;
                      if (yylength()==1) {
                         return new Character('[');
                      } else {
                         switch (yycharat(1)) {
                         case '1': return new Character('(');
                         case '2': return new Character('\u2039');
                         case '3': return new Character('{');
                         case '4': return new Character('\u301a');
                         case '5': return new Character('\u230a');
                         case '6': return new Character('\u2308');
                         case '7': return new Character('\u2308');
                         case '8': return new Character('\u230a');
                         default: throw new LexException(INTERNAL_ERROR);
                       } }  }
        case 54: break;
        case 12: 
        case 31: 
          {  uppercase=false;
                      if (yylength()==1) {
                         return new Character(']');
                      } else {
                         switch (yycharat(1)) {
                         case '1': return new Character(')');
                         case '2': return new Character('\u203a');
                         case '3': return new Character('}');
                         case '4': return new Character('\u301b');
                         case '5': return new Character('\u230b');
                         case '6': return new Character('\u2309');
                         case '7': return new Character('\u230b');
                         case '8': return new Character('\u2309');
                         default: throw new LexException(INTERNAL_ERROR);
                         }
                      }  }
        case 55: break;
        case 13: 
        case 32: 
          {  uppercase = false;
                      if (yylength()==1) {
                         return new Character('"');
                      } else {
                         switch (yycharat(1)) {
                         case '1': return new Character('\u201e');
                         case '2': return new Character('\u201d');
                         case '3': return new Character('\'');
                         case '4': return new Character('\u201a');
                         case '5': return new Character('\u2019');         
                         case '6': return new Character('\u00ab');
                         case '7': return new Character('\u00bb');
                         default: throw new LexException(INTERNAL_ERROR);
                       } }  }
        case 56: break;
        case 14: 
        case 33: 
          {  uppercase = false;
                      if (yylength()==1) {
                         return new Character('\u2020');
                      } else {
                         switch (yycharat(1)) {
                         case '1': return new Character('?');
                         case '2': return new Character('*');
                         case '3': return new Character('/');
                         case '4': return new Character('!');
                         case '5': return new Character('|');
                         case '6': return new Character('=');
                         case '7': return new Character('+');
                         case '8': return new Character('%');
                         case '9': return new Character('&');
                         default: throw new LexException(INTERNAL_ERROR);
                       } }  }
        case 57: break;
        case 15: 
          {  return compose(0xb7);  }
        case 58: break;
        case 16: 
        case 35: 
          {  switch (yycharat(1)) {
                        case '(': pneuma = DASIA; break;
                        case ')': pneuma = PSILI; break;
                        default: throw new LexException(INTERNAL_ERROR);
                     }
                     // Reset so an accent left from an earlier match cannot leak into diacritic();
                     // breathing alone gives offset 0 or 1.
                     accent = 0;

                     char c = Character.toUpperCase(yycharat(0));
                     // A three-character match (vowel, breathing, iota subscript) takes its base
                     // from vowel4, the iota-subscript row; the two-character one uses vowel1.
                     if (yylength() == 3)
                       return compose(vowel4(c)+diacritic());
                     else
                       return compose(vowel1(c)+diacritic());  }
        case 59: break;
        case 17: 
          {  char c = Character.toUpperCase(yycharat(0));
                     switch (yycharat(1)) {
                     // Acute is one above the grave form in the vowel2 row: 'A' gives 0x1f71 for
                     // acute and 0x1f70 for grave.
                     case '/': return compose(vowel2(c) + 1);  
                     case '\\': return compose(vowel2(c));
                     case '=': return compose(vowel3(c));
                     default: throw new LexException(INTERNAL_ERROR);
                     }  
                  }
        case 60: break;
        case 18: 
          {  char c = Character.toUpperCase(yycharat(0));
                     // The plain iota-subscript form sits one above the vowel5 base, e.g. 'H'
                     // gives 0x1fc3.
                     return compose(vowel5(c) + 1);  }
        case 61: break;
        case 19: 
          {  char c = Character.toUpperCase(yycharat(0));
                     switch (c) {
                     case 'I': return compose(0x3ca);
                     case 'U': return compose(0x3cb);
                     default: throw new LexException("Can't place dieresis on \""+
                                                     yycharat(0)+"\" at character "+
                                                     yychar);
                     }  }
        case 62: break;
        case 20: 
          {  int add; switch (yycharat(1)) { case '^': add=0; break;
                case '_': add=1; break;
                default: throw new LexException(INTERNAL_ERROR); }
                char c = Character.toUpperCase(yycharat(0));
                switch (c) {
                case 'A': return compose(0x1fb0+add);
                case 'I': return compose(0x1fd0+add);
                case 'U': return compose(0x1fe0+add);
                default: throw new LexException("Can't place caron/macron on \""+
                                                yycharat(0)+"\" at character "+
                                                yychar); }  }
        case 63: break;
        case 23: 
          {  switch (yycharat(1)) {
                     case '(': return compose(0x1fe5);
                     case ')': return compose(0x1fe4);
                     default: throw new LexException(INTERNAL_ERROR);
                     }  }
        case 64: break;
        case 24: 
          {  return compose(0x3c2);  }
        case 65: break;
        case 25: 
          {  switch (yycharat(1)) {
                     case '1': return compose(0x3c3);
                     case '2': return compose(0x3c2);
                     case '3': return compose(0x3f2);
                     default: throw new LexException(INTERNAL_ERROR);
                     }  }
        case 66: break;
        case 34: 
        case 43: 
          {  switch (yycharat(1)) {
                        case '(': pneuma = DASIA; break;
                        case ')': pneuma = PSILI; break;
                        default: throw new LexException(INTERNAL_ERROR);
                     }
                     // The third character gives the accent; together with the breathing it
                     // selects one of eight forms via diacritic().
                     switch (yycharat(2)) {
                        case '/': accent=ACUTE; break;
                        case '\\': accent=GRAVE; break;
                        case '=': accent=CIRC; break;
                        default: throw new LexException(INTERNAL_ERROR);
                     }

                     char c = Character.toUpperCase(yycharat(0));
                     if (yylength() == 4)
                       return compose(vowel4(c)+diacritic());
                     else
                       return compose(vowel1(c)+diacritic());  }
        case 67: break;
        case 36: 
          {  char c = Character.toUpperCase(yycharat(0));
                     switch (yycharat(1)) {
                     // Offsets from the vowel5 base are grave 0, acute 2 and circumflex 5; for 'A'
                     // these give 0x1fb2, 0x1fb4 and 0x1fb7.
                     case '/': return compose(vowel5(c)+2);
                     case '=': return compose(vowel5(c)+5);
                     case '\\': return compose(vowel5(c));
                     default: throw new LexException(INTERNAL_ERROR);
                     }  }
        case 68: break;
        case 37: 
          {  char c = Character.toUpperCase(yycharat(0));
                     switch (yycharat(1)) {
                     // Offsets from the vowel6 base are grave 0, acute 1 and circumflex 5; for 'I'
                     // these give 0x1fd2, 0x1fd3 and 0x1fd7.
                     case '/': return compose(vowel6(c) + 1);
                     case '\\': return compose(vowel6(c));
                     case '=': return compose(vowel6(c)+5);
                     default: throw new LexException(INTERNAL_ERROR);
                     }  }
        case 69: break;
        case 38: 
          {  int add; switch (yycharat(2)) { case '^': add=0; break;
                case '_': add=1; break;
                default: throw new LexException(INTERNAL_ERROR); }
                // This match starts with the case marker, so uppercase is set inline and the vowel
                // is read at index 1.
                uppercase = true;
                char c = Character.toUpperCase(yycharat(1));
                switch (c) {
                case 'A': return compose(0x1fb0+add);
                case 'I': return compose(0x1fd0+add);
                case 'U': return compose(0x1fe0+add);
                default: throw new LexException("Can't place caron/macron on \""+
                                                yycharat(1)+"\" at character "+
                                                yychar); }  }
        case 70: break;
        case 39: 
          {  switch (yycharat(1)) {
                        case '(': pneuma = DASIA; break;
                        case ')': pneuma = PSILI; break;
                        default: throw new LexException(INTERNAL_ERROR);
                     }
                     // Reset for the same reason as above: breathing without accent must give
                     // offset 0 or 1.
                     accent = 0;
                     uppercase = true;

                     // The marker leads, so the breathing sits at index 1 and the vowel at index
                     // 2.
                     char c = Character.toUpperCase(yycharat(2));
                     return compose(vowel1(c)+diacritic());  }
        case 71: break;
        case 41: 
          {  return compose(0x375);  }
        case 72: break;
        case 44: 
          {  switch (yycharat(1)) {
                        case '(': pneuma = DASIA; break;
                        case ')': pneuma = PSILI; break;
                        default: throw new LexException(INTERNAL_ERROR);
                     }
                     switch (yycharat(2)) {
                        case '/': accent=ACUTE; break;
                        case '\\': accent=GRAVE; break;
                        case '=': accent=CIRC; break;
                        default: throw new LexException(INTERNAL_ERROR);
                     }
                     uppercase = true;

                     // Layout is marker, breathing, accent, then the vowel at index 3.
                     char c = Character.toUpperCase(yycharat(3));
                     return compose(vowel1(c)+diacritic());  }
        case 73: break;
        case 45: 
          {  return compose(0x3da);  }
        case 74: break;
        default:
          // End of input with nothing consumed ends the stream with null. Leftover text that
          // matches no rule raises an Error instead.
          if (yy_input == YYEOF && yy_startRead == yy_currentPos) {
            yy_atEOF = true;
            return null;
          } 
          else {
            yy_ScanError(YY_NO_MATCH);
          }
      }
    }
  }


}
