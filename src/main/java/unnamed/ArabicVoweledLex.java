package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * A lexical analyzer that translates a Latin romanization of voweled
 * Arabic into Unicode Arabic text.
 */
public class ArabicVoweledLex implements LexS {

  /** This character denotes the end of file */
  public static final int YYEOF = -1;

  /** initial size of the lookahead buffer */
  private static final int YY_BUFFERSIZE = 16384;

  /** lexical states */
  public static final int YYINITIAL = 0;

  /**
   * Translates characters to character classes
   */
  private static final String yycmap_packed =
    "\n\0\1\0\25\0\1\16\3\0\1\1\1\0\2\1\2\0\1\14\1\0\1\17\1\10\1\22"+
    "\f\0\1\20\1\1\1\0\1\1\1\21\1\0\1\3\2\0\1\14\1\1\1\7"+
    "\1\0\1\1\2\0\1\7\2\0\1\7\4\0\2\1\4\0\1\1"+
    "\1\14\3\0\1\2\1\1\1\11\1\5\1\14\1\13\1\14\1\13"+
    "\2\14\1\6\1\15\1\1\1\14\1\4\2\14\1\15\1\1\4\14"+
    "\1\7\1\1\2\14\1\1\1\14\1\12\2\1\1\7\uff81\0";

  /**
   * Translates characters to character classes
   */
  private static final char [] yycmap = yy_unpack_cmap(yycmap_packed);

  /**
   * Translates a DFA state to the start of its row in the transition table.
   */
  private static final int [] yy_rowMap = {
    0, 19, 19, 38, 57, 19, 19, 19, 19, 19, 19, 19, 19, 76, 95, 114, 
    133, 19, 152, 171, 19
  };

  /**
   * The packed transition table of the DFA (part 0)
   */
  private static final String yy_packed0 =
    "\1\2\1\3\1\4\1\5\1\3\1\6\1\3\1\6\1\7\1\10"+
    "\1\11\1\2\1\3\1\6\1\2\1\12\1\13\1\14\1\15\26\0"+
    "\1\16\3\17\4\0\3\17\11\0\1\20\20\0\1\21\1\0"+
    "\1\20\11\0\5\22\2\0\1\21\13\0\5\22\4\0\1\23"+
    "\21\0\4\17\4\0\3\17\12\0\1\24\23\0\1\25\14\0";

  /**
   * The transition table of the DFA
   */
  private static final int yytrans[] = yy_unpack();

  /* error codes */
  private static final int YY_UNKNOWN_ERROR = 0;
  private static final int YY_ILLEGAL_STATE = 1;
  private static final int YY_NO_MATCH = 2;
  private static final int YY_PUSHBACK_2BIG = 3;

  /* error messages for the codes above */
  private static final String YY_ERROR_MSG[] = {
    "Unkown internal scanner error",
    "Internal error: unknown state",
    "Error: could not match input",
    "Error: pushback value was too large"
  };

  /**
   * YY_ATTRIBUTE[aState] contains the attributes of state {@code aState}
   */
  private static final byte YY_ATTRIBUTE[] = {
    0, 9, 9, 1, 1, 9, 9, 9, 9, 9, 9, 9, 9, 2, 2, 0, 
    0, 13, 0, 0, 9
  };

  /** the input device */
  private Reader yy_reader;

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

  /**
   * yyline contains the current line number (starts at 0).
   */
  private int yyline;

  /**
   * yychar contains the number of characters (starting with 0) up
   * to the beginning of the current token.
   */
  private int yychar;

  /**
   * yycolumn contains the column on the current line (starts at 0).
   */
  private int yycolumn;

  /**
   * yy_atBOL == true <=&gt; the scanner is currently at the beginning of a line.
   */
  private boolean yy_atBOL = true;

  /** yy_atEOF == true <=&gt; the scanner is at the EOF */
  private boolean yy_atEOF;

  /**
   * Creates a new scanner
   * There is also java.io.InputStream version of this constructor.
   *
   * @param   in  the java.io.Reader.
   */
  public ArabicVoweledLex(Reader in) {
    this.yy_reader = in;
  }

  /**
   * Creates a new scanner.
   * There is also java.io.Reader version of this constructor.
   *
   * @param   in  the java.io.Inputstream.
   */
  public ArabicVoweledLex(InputStream in) {
    this(new InputStreamReader(in));
  }

  /**
   * Unpacks the compressed character translation table.
   *
   * @param packed   the packed character translation table.
   * @return         the unpacked character translation table.
   */
  private static char [] yy_unpack_cmap(String packed) {
    // One entry for every char value 0..65535, so yycmap[yy_input] is in range for any character
    // read.
    char [] map = new char[65536];
    int i = 0;  /* index in packed string  */
    int j = 0;  /* index in unpacked array */
    // The packed string holds (count, value) pairs; each pair writes value into count consecutive
    // entries.
    while (i < 130) {
      int  count = packed.charAt(i++);
      char value = packed.charAt(i++);
      do map[j++] = value; while (--count > 0);
    }
    return map;
  }

  private static int [] yy_unpack() {
    // The rows start at multiples of 19 and the last starts at 171, so the table holds 171 + 19 =
    // 190 entries.
    int [] trans = new int[190];
    int offset = 0;
    offset = yy_unpack(yy_packed0, offset, trans);
    return trans;
  }

  private static int yy_unpack(String packed, int offset, int [] trans) {
    int i = 0;       /* index in packed string  */
    int j = offset;  /* index in unpacked array */
    int l = packed.length();
    while (i < l) {
      int count = packed.charAt(i++);
      int value = packed.charAt(i++);
      // Values are stored plus one so that "no transition" (-1) packs as 0.
      value--;
      do trans[j++] = value; while (--count > 0);
    }
    return j;
  }

  /**
   * Returns the next input character, refilling the buffer when needed.
   *
   * @return      the next character, or {@code YYEOF} at the end of input.
   *
   * @exception   IOException  if any I/O-Error occurs
   */
  private int yy_advance() throws java.io.IOException {

    /* first: make room (if you can) */
    if (yy_currentPos < yy_endRead)
      return yy_buffer[yy_currentPos++];
    if (yy_atEOF) return YYEOF;

    // Shift the token in progress to the front of the buffer so the read below has room, then move
    // every stored position back by the same amount.
    if (yy_startRead > 0) {
      System.arraycopy(yy_buffer, yy_startRead, 
	  yy_buffer, 0,
	  yy_endRead-yy_startRead);

      /* translate stored positions */
      yy_endRead -= yy_startRead;
      yy_currentPos -= yy_startRead;
      yy_markedPos -= yy_startRead;
      yy_pushbackPos -= yy_startRead;
      yy_startRead = 0;
    }

    /* is the buffer big enough? */
    if (yy_currentPos >= yy_buffer.length) {
      /* if not: blow it up */
      char newBuffer[] = new char[yy_currentPos*2];
      System.arraycopy(yy_buffer, 0, newBuffer, 0, yy_buffer.length);
      yy_buffer = newBuffer;
    }

    /* finally: fill the buffer with new input */
    int numRead = yy_reader.read(yy_buffer, yy_endRead,
	yy_buffer.length-yy_endRead);

    // yy_atEOF is not set here; yylex sets it when it reaches end of input with nothing matched.
    if (numRead == -1) {
      return YYEOF;
    }
    else {
      yy_endRead+= numRead;
      return yy_buffer[yy_currentPos++];
    }
  }

  /**
   * Closes the input stream.
   */
  public final void yyclose() throws java.io.IOException {
    // Making yy_endRead equal yy_startRead drops any buffered input, so a later yy_advance returns
    // -1 at once.
    yy_atEOF = true;      /* indicate end of file */
    yy_endRead = yy_startRead;  /* invalidate buffer    */

    if (yy_reader != null)
      yy_reader.close();
  }


  /**
   * Resets the scanner to read from a new input stream.
   * The old reader is closed.
   *
   * All internal variables are reset, the old input stream 
   * <b>cannot</b> be reused (internal buffer is discarded and lost).
   * Lexical state is set to {@code YYINITIAL}.
   *
   * @param reader   the new input stream 
   */
  public final void yyreset(Reader reader) throws java.io.IOException {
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
  public final int yystate() {
    return yy_lexical_state;
  }

  /**
   * Enters a new lexical state
   *
   * @param newState the new lexical state
   */
  public final void yybegin(int newState) {
    yy_lexical_state = newState;
  }

  /**
   * Returns the text matched by the current regular expression.
   */
  public final String yytext() {
    // The match runs from yy_startRead up to yy_markedPos, the end of the last accepting state.
    return new String( yy_buffer, yy_startRead, yy_markedPos-yy_startRead );
  }

  /**
   * Returns the character at position {@code pos} from the 
   * matched text.
   * 
   * It is equivalent to yytext().charAt(pos), but faster
   *
   * @param pos the position of the character to fetch. 
   *            A value from 0 to yylength()-1.
   *
   * @return the character at position pos
   */
  public final char yycharat(int pos) {
    return yy_buffer[yy_startRead+pos];
  }

  /**
   * Returns the length of the matched text region.
   */
  public final int yylength() {
    return yy_markedPos-yy_startRead;
  }

  /**
   * Reports an error that occured while scanning.
   *
   * In a wellformed scanner (no or only correct usage of 
   * yypushback(int) and a match-all fallback rule) this method 
   * will only be called with things that "Can't Possibly Happen".
   * If this method is called, something is seriously wrong
   * (e.g. a JFlex bug producing a faulty scanner etc.).
   *
   * Usual syntax/scanner level error handling should be done
   * in error fallback rules.
   *
   * @param   errorCode  the code of the errormessage to display
   */
  private void yy_ScanError(int errorCode) {
    String message;
    try {
      message = YY_ERROR_MSG[errorCode];
    }
    catch (ArrayIndexOutOfBoundsException e) {
      message = YY_ERROR_MSG[YY_UNKNOWN_ERROR];
    }

    // Throws instead of returning, so callers never continue after a scan error.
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
    // A pushback longer than the match would move yy_markedPos before yy_startRead.
    if ( number > yylength() )
      yy_ScanError(YY_PUSHBACK_2BIG);

    yy_markedPos -= number;
  }


  /**
   * Resumes scanning until the next regular expression is matched,
   * the end of input is encountered or an I/O-Error occurs.
   *
   * @return      the next token
   * @exception   IOException  if any I/O-Error occurs
   */
  public String yylex() throws java.io.IOException, LexException {
    int yy_input;
    int yy_action;

    // cached fields:
    int yy_markedPos_l;
    char [] yycmap_l = yycmap;

    int [] yy_rowMap_l = yy_rowMap;
    int [] yy_trans = yytrans;

    boolean yy_was_pushback;

    // -1 means no pushback position has been recorded for this token yet.
    yy_pushbackPos = -1;

    while (true) {
      yy_markedPos_l = yy_markedPos;

      // Adds the length of the previous token, so yychar is the offset at which the new token
      // starts.
      yychar+= yy_markedPos_l-yy_startRead;

      yy_action = -1;

      // The next token begins where the last match ended; input scanned past that point is read
      // again.
      yy_currentPos = yy_startRead = yy_markedPos_l;

      yy_state = yy_lexical_state;

      yy_was_pushback = false;

      yy_FOR_ACTION: {
        while (true) {

          yy_input = yy_advance();

          if ( yy_input == YYEOF ) break yy_FOR_ACTION;

          // A state's row starts at yy_rowMap[state], and the character class picks the column
          // within that row.
          int yy_next = yy_trans[yy_rowMap_l[yy_state] + yycmap_l[yy_input]];
          if (yy_next == -1) break yy_FOR_ACTION;
          yy_state = yy_next;

          int yy_attributes = YY_ATTRIBUTE[yy_state];
          // Attribute bits: 2 records a pushback position, 1 marks an accepting state, 4 says its
          // match ends at the pushback position, and 8 says no longer match can follow.
          if ( (yy_attributes & 2) > 0 )
            yy_pushbackPos = yy_currentPos;

          if ( (yy_attributes & 1) > 0 ) {
            yy_was_pushback = (yy_attributes & 4) > 0;
            yy_action = yy_state; 
            yy_markedPos_l = yy_currentPos;
            // Without bit 8 the scan keeps going so that the longest match wins; the last
            // accepting state is remembered.
            if ( (yy_attributes & 8) > 0 ) break yy_FOR_ACTION;
          }

        }
      }

      if (yy_was_pushback)
        yy_markedPos = yy_pushbackPos;
      else
        yy_markedPos = yy_markedPos_l;


      // Actions are numbered by accepting DFA state. If no state accepted, yy_action stays -1 and
      // the default branch runs.
      switch (yy_action) {

        case 10: 
          { return("\u061B"); 
          }
        case 20: 
          { return("\uFDF2");
          }
        case 2: 
        case 4: 
          { return(""+(char)(1569+ALPHA_TABLE.indexOf(yycharat(0))));
          }
        case 12: 
          { return(".\u200f");
          }
        case 3: 
        case 6: 
        case 22: 
        case 23: 
        case 24: 
        case 25: 
        case 26: 
        case 27: 
        case 28: 
        case 29: 
        case 30: 
        case 31: 
        case 32: 
        case 33: 
          { /* ignored input */
          }
          // Leaves only the switch, so the outer loop goes straight on to scan the next token.
          break;
        case 5: 
          { return(""+(char)(1611+POINT_TABLE.indexOf(yycharat(0))));
          }
        case 8: 
          { return("\u0671");
          }
        case 1: 
          { return yytext();
          }
        case 11: 
          { return("\u061F");
          }
        case 17: 
          { StringBuffer emit = new StringBuffer();
            for(int i=0; i<yylength(); i++) {
              switch (yycharat(i)) {
                case '*': emit.append("\u0638");
                  break;
                case 'A': emit.append("\u0627");
                  break;
                case 'D': emit.append("\u0636");
                  break;
                case 'Z': emit.append("\u0635");
                  break;
                case '^': emit.append('\u0305');
                  continue;  // combining overline: no non-joiner after it
                case 'a': emit.append("\u0627");
                  break;
                case 'b': emit.append("\u0628");
                  break;
                case 'c': emit.append("\u0634");
                  break;
                case 'd': emit.append("\u062F");
                  break;
                case 'e': emit.append("\u0647");
                  break;
                case 'f': emit.append("\u0641");
                  break;
                case 'g': emit.append("\u062C");
                  break;
                case 'h': emit.append("\u062D");
                  break;
                case 'i': emit.append('\u064A');
                  break;
                case 'k': emit.append("\u0643");
                  break;
                case 'l': emit.append("\u0644");
                  break;
                case 'm': emit.append("\u0645");
                  break;
                case 'n': emit.append("\u0646");
                  break;
                case 'o': emit.append("\u0639");
                  break;
                case 'q': emit.append("\u0642");
                  break;
                case 'r': emit.append("\u0631");
                  break;
                case 's': emit.append("\u0633");
                  break;
                case 't': emit.append("\u0637");
                  break;
                case 'w': emit.append("\u0648");
                  break;
                case 'x': emit.append("\u062E");
                  break;
                case 'z': emit.append("\u0632");
                  break;
                default: throw new LexException("Unknown letter in diagram at "+yychar);
              }
              emit.append("\u200c");  // zero width non-joiner after each letter
            }
            return emit.toString(); 
          }
        case 7: 
          { return("\u0670"); 
          }
        case 9: 
          { return("\u060C");
          }
        default: 
          // End of input with nothing consumed is the normal end, and yylex returns null from then
          // on. Any other case without a match is an internal error.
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

  /** Translation of letter's latin transcription to unicode arabic */
  public static String ALPHA_TABLE       = "'|>&<}AbptvjHxd*rzs$SDTZEg     _fqklmnhwYy";

  /** Translation of latin point's transcription to unicode arabic */
  public static String POINT_TABLE       = "FNKaui~o";

}
