package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Scanner implementation based on regular expressions, for producing
 * Unicode Arabic data from an ASCII transcription.
 */
public class ArabicLex implements LexS {

    /**
     * This character denotes the end of file
     */
    public static final int YYEOF = -1;

    /**
     * initial size of the lookahead buffer
     */
    private static final int ZZ_BUFFERSIZE = 16384;

    // lexical states
    public static final int YYINITIAL = 0;

    /**
     * Translates characters to character classes
     */
    private static final String ZZ_CMAP_PACKED =
            "\n\0\u0001\0\u0015\0\u0001\u000e\u0003\0\u0001\u0001\u0001\0\u0002\u0001\u0002\0\u0001\f\u0001\0\u0001\u000f\u0001\u0007\u0001\u0012\f\0\u0001\u0010\u0001\u0001\u0001\0\u0001\u0001\u0001\u0011\u0001\0\u0001\u0003\u0002\0\u0001\f\u0001\u0001\u0001\u0007\u0001\0\u0001\u0001\u0002\0\u0001\u0007\u0002\0\u0001\u0007\u0004\0\u0002\u0001\u0004\0\u0001\u0001\u0001\f\u0003\0\u0001\u0002\u0001\u0001\u0001\t\u0001\u0005\u0001\f\u0001\u000b\u0001\f\u0001\u000b\u0002\f\u0001\u0006\u0001\r\u0001\u0001\u0001\f\u0001\u0004\u0002\f\u0001\r\u0001\u0001\u0004\f\u0001\u0007\u0001\u0001\u0002\f\u0001\u0001\u0001\f\u0001\n\u0002\u0001\u0001\b\uff81\0";

    /**
     * Translates characters to character classes
     */
    private static final char[] ZZ_CMAP = zzUnpackCMap(ZZ_CMAP_PACKED);

    /**
     * Translates a state to a row index in the transition table
     */
    private static final int[] ZZ_ROWMAP = {0, 19, 19, 38, 57, 19, 19, 19, 19, 19, 19, 19, 19,
            76, 95, 114, 133, 19, 152, 171, 19};

    private static final String ZZ_TRANS_PACKED_0 =
            "\u0001\u0002\u0001\u0003\u0001\u0004\u0001\u0005\u0001\u0003\u0001\u0006\u0001\u0003\u0001\u0006\u0001\u0007\u0001\b\u0001\t\u0001\u0002\u0001\u0003\u0001\u0006\u0001\u0002\u0001\n\u0001\u000b\u0001\f\u0001\r\u0016\0\u0001\u000e\u0003\u000f\u0004\0\u0003\u000f\t\0\u0001\u0010\u0010\0\u0001\u0011\u0001\0\u0001\u0010\t\0\u0005\u0012\u0002\0\u0001\u0011\u000b\0\u0005\u0012\u0004\0\u0001\u0013\u0011\0\u0004\u000f\u0004\0\u0003\u000f\n\0\u0001\u0014\u0013\0\u0001\u0015\f\0";

    /**
     * The transition table
     */
    private static final int[] ZZ_TRANS = zzUnpackTrans();

    /**
     * the input device
     */
    private Reader zzReader;

    private static int[] zzUnpackTrans() {
        int[] result = new int[190];
        int offset = 0;
        offset = zzUnpackTrans(ZZ_TRANS_PACKED_0, offset, result);
        return result;
    }

    private static int zzUnpackTrans(String packed, int offset, int[] result) {
        int i = 0; /* index in packed string */
        int j = offset; /* index in unpacked array */
        int l = packed.length();
        while (i < l) {
            int count = packed.charAt(i++);
            int value = packed.charAt(i++);
            value--;
            do {
                result[j++] = value;
            } while (--count > 0);
        }
        return j;
    }


    /* error codes */
    private static final int ZZ_UNKNOWN_ERROR = 0;
    private static final int ZZ_ILLEGAL_STATE = 1;
    private static final int ZZ_NO_MATCH = 2;
    private static final int ZZ_PUSHBACK_2BIG = 3;

    /* error messages for the codes above */
    private static final String ZZ_ERROR_MSG[] = {"Unkown internal scanner error",
            "Internal error: unknown state", "Error: could not match input",
            "Error: pushback value was too large"};

    /**
     * ZZ_ATTRIBUTE[aState] contains the attributes of state <code>aState</code>
     */
    private static final byte[] ZZ_ATTRIBUTE = {0, 9, 9, 1, 1, 9, 9, 9, 9, 9, 9, 9, 9, 2, 2, 0,
            0, 13, 0, 0, 9};

    /**
     * the current state of the DFA
     */
    private int zzState;

    /**
     * the current lexical state
     */
    private int zzLexicalState = YYINITIAL;

    /**
     * this buffer contains the current text to be matched and is the source of the yytext()
     * string
     */
    private char zzBuffer[] = new char[ZZ_BUFFERSIZE];

    /**
     * the textposition at the last accepting state
     */
    private int zzMarkedPos;

    /**
     * the textposition at the last state to be included in yytext
     */
    private int zzPushbackPos;

    /**
     * the current text position in the buffer
     */
    private int zzCurrentPos;

    /**
     * startRead marks the beginning of the yytext() string in the buffer
     */
    private int zzStartRead;

    /**
     * endRead marks the last character in the buffer, that has been read from input
     */
    private int zzEndRead;

    /**
     * number of newlines encountered up to the start of the matched text
     */
    private int yyline;

    /**
     * the number of characters up to the start of the matched text
     */
    private int yychar;

    /**
     * the number of characters from the last newline up to the start of the matched text
     */
    private int yycolumn;

    /**
     * zzAtBOL == true <=> the scanner is currently at the beginning of a line
     */
    private boolean zzAtBOL = true;

    /**
     * zzAtEOF == true <=> the scanner is at the EOF
     */
    private boolean zzAtEOF;

    public static String ALPHA_TABLE =
            "\'|>&<}AbptvjHxd*rzs$SDTZEg     _fqklmnhwYy";

    /**
     * Creates a new scanner There is also a java.io.InputStream version of this constructor.
     * 
     * @param in the java.io.Reader to read input from.
     */
    public ArabicLex(Reader in) {
        this.zzReader = in;
    }

    /**
     * Creates a new scanner. There is also java.io.Reader version of this constructor.
     * 
     * @param in the java.io.Inputstream to read input from.
     */
    public ArabicLex(InputStream in) {
        this(new InputStreamReader(in));
    }

    /**
     * Unpacks the compressed character translation table.
     * 
     * @param packed the packed character translation table
     * @return the unpacked character translation table
     */
    private static char[] zzUnpackCMap(String packed) {
        char[] map = new char[0x10000];
        int i = 0; /* index in packed string */
        int j = 0; /* index in unpacked array */
        while (i < 130) {
            int count = packed.charAt(i++);
            char value = packed.charAt(i++);
            do {
                map[j++] = value;
            } while (--count > 0);
        }
        return map;
    }

    /**
     * Reads the next input character, refilling the input buffer if needed.
     * 
     * @return the next character, or <code>YYEOF</code> at the end of input
     * @exception java.io.IOException if any I/O-Error occurs
     */
    private int zzAdvance() throws IOException {
        if (zzCurrentPos < zzEndRead) {
            return zzBuffer[zzCurrentPos++];
        }
        if (zzAtEOF) {
            return YYEOF;
        }
        /* first: make room (if you can) */
        if (zzStartRead > 0) {
            System.arraycopy(zzBuffer, zzStartRead, zzBuffer, 0, zzEndRead - zzStartRead);
            /* translate stored positions */
            zzEndRead -= zzStartRead;
            zzCurrentPos -= zzStartRead;
            zzMarkedPos -= zzStartRead;
            zzPushbackPos -= zzStartRead;
            zzStartRead = 0;
        }
        /* is the buffer big enough? */
        if (zzCurrentPos >= zzBuffer.length) {
            /* if not: blow it up */
            char newBuffer[] = new char[zzCurrentPos * 2];
            System.arraycopy(zzBuffer, 0, newBuffer, 0, zzBuffer.length);
            zzBuffer = newBuffer;
        }
        /* finally: fill the buffer with new input */
        int numRead = zzReader.read(zzBuffer, zzEndRead, zzBuffer.length - zzEndRead);
        if (numRead == -1) {
            return YYEOF;
        }
        zzEndRead += numRead;
        return zzBuffer[zzCurrentPos++];
    }

    /**
     * Closes the input stream.
     */
    public final void yyclose() throws IOException {
        zzAtEOF = true; /* indicate end of file */
        zzEndRead = zzStartRead; /* invalidate buffer */
        if (zzReader != null) {
            zzReader.close();
        }
    }

    /**
     * Resets the scanner to read from a new input stream. 
     * Closes the old reader. 
     *  <br>
     * 
     * All internal variables are reset, the old input stream <b>cannot</b> be reused (internal
     * buffer is discarded and lost). Lexical state is set to <tt>YYINITIAL</tt>.
     * 
     * @param reader the new input stream
     */
    public final void yyreset(Reader reader) throws IOException {
        yyclose();
        zzReader = reader;
        zzAtBOL = true;
        zzAtEOF = false;
        zzStartRead = 0;
        zzEndRead = 0;
        zzPushbackPos = 0;
        zzMarkedPos = 0;
        zzCurrentPos = 0;
        yycolumn = 0;
        yychar = 0;
        yyline = 0;
        zzLexicalState = YYINITIAL;
    }

    /**
     * Returns the current lexical state.
     */
    public final int yystate() {
        return zzLexicalState;
    }

    /**
     * Enters a new lexical state
     * 
     * @param newState the new lexical state
     */
    public final void yybegin(int newState) {
        zzLexicalState = newState;
    }

    /**
     * Returns the text matched by the current regular expression.
     */
    public final String yytext() {
        return new String(zzBuffer, zzStartRead, zzMarkedPos - zzStartRead);
    }


    /**
     * Returns the character at position <tt>pos</tt> from the matched text. 
     * It is equivalent to yytext().charAt(pos), but faster
     * 
     * @param pos the position of the character to fetch. A value from 0 to yylength()-1.
     * @return the character at position pos
     */
    public final char yycharat(int pos) {
        return zzBuffer[zzStartRead + pos];
    }


    /**
     * Returns the length of the matched text region.
     */
    public final int yylength() {
        return zzMarkedPos - zzStartRead;
    }


    /**
     * Reports an error that occured while scanning. 
     * In a wellformed scanner (no or only correct usage of
     * yypushback(int) and a match-all fallback rule) this method 
     * will only be called with things that "Can't Possibly Happen".
     * If this method is called, something is seriously wrong
     * (e.g. a JFlex bug producing a faulty scanner etc.).
     * 
     * @param errorCode the code of the errormessage to display
     */
    private void zzScanError(int errorCode) {
        String message;
        try {
            message = ZZ_ERROR_MSG[errorCode];
        } catch (ArrayIndexOutOfBoundsException e) {
            message = ZZ_ERROR_MSG[ZZ_UNKNOWN_ERROR];
        }
        throw new Error(message);
    }


    /**
     * Pushes the specified amount of characters back into the input stream. 
     * They will be read again by then next call of the scanning method
     * 
     * @param number the number of characters to be read again.
     *        This number must not be greater than yylength()!
     */
    private void yypushback(int number) {
        if (number > yylength()) {
            zzScanError(ZZ_PUSHBACK_2BIG);
        }
        zzMarkedPos -= number;
    }


    /**
     * Resumes scanning until the next regular expression is matched, the end of input is
     * encountered or an I/O-Error occurs.
     * 
     * @return the next token
     * @exception java.io.IOException if any I/O-Error occurs
     */
    public String yylex() throws IOException, LexException {
        zzPushbackPos = -1;

        while (true) {
        	yychar += yylength();
            int zzAction = -1;
            zzCurrentPos = zzStartRead = zzMarkedPos;
            zzState = zzLexicalState;
            boolean zzWasPushback = false;
            int zzInput;
            while (true) {
                zzInput = zzAdvance();
                if (zzInput == YYEOF) {
                    break;
                }
                int zzNext = ZZ_TRANS[ZZ_ROWMAP[zzState] + ZZ_CMAP[zzInput]];
                if (zzNext == -1) {
                    break;
                }
                zzState = zzNext;
                int zzAttributes = ZZ_ATTRIBUTE[zzState];
                if ((zzAttributes & 2) > 0) {
                    zzPushbackPos = zzCurrentPos;
                }
                if ((zzAttributes & 1) > 0) {
                    zzWasPushback = (zzAttributes & 4) > 0;
                    zzAction = zzState;
                    zzMarkedPos = zzCurrentPos;
                    if ((zzAttributes & 8) > 0) {
                        break;
                    }
                }
            }
            if (zzWasPushback) {
                zzMarkedPos = zzPushbackPos;
            }
            switch (zzAction) {
                case 1: {
                    return yytext();
                }
                case 2:
                case 4: {
                    return ""
                            + (char) (0x621 + ALPHA_TABLE.indexOf(yycharat(0))); // letter by position in ALPHA_TABLE
                }
                case 3:
                case 5:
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
                    continue;
                case 6: {
                    return "\u0651"; // shadda
                }
                case 7: {
                    return "\u0670";
                }
                case 8: {
                    return "\u0671"; // hamzatul wasl
                }
                case 9: {
                    return "\u060C"; // Arabic comma
                }
                case 10: {
                    return "\u061B"; // Arabic semicolon
                }
                case 11: {
                    return "\u061F"; // Arabic question mark
                }
                case 12: {
                    return ".\u200f"; // period followed by a right-to-left mark
                }
                case 17: {
                    StringBuffer emit = new StringBuffer();
                    for (int i = 0; i < yylength(); i++) {
                        switch (yycharat(i)) {
                            case 'a':
                                emit.append('\u0627');
                                break;
                            case 'A':
                                emit.append('\u0627');
                                break;
                            case 'b':
                                emit.append('\u0628');
                                break;
                            case 'c':
                                emit.append('\u0634');
                                break;
                            case 'D':
                                emit.append('\u0636');
                                break;
                            case '*':
                                emit.append('\u0638');
                                break;
                            case 'd':
                                emit.append('\u062f');
                                break;
                            case 'e':
                                emit.append('\u0647');
                                break;
                            case 'f':
                                emit.append('\u0641');
                                break;
                            case 'g':
                                emit.append('\u062c');
                                break;
                            case 'h':
                                emit.append('\u062d');
                                break;
                            case 'i':
                                emit.append('\u064a');
                                break;
                            case 'k':
                                emit.append('\u0643');
                                break;
                            case 'l':
                                emit.append('\u0644');
                                break;
                            case 'm':
                                emit.append('\u0645');
                                break;
                            case 'n':
                                emit.append('\u0646');
                                break;
                            case 'o':
                                emit.append('\u0639');
                                break;
                            case 'q':
                                emit.append('\u0642');
                                break;
                            case 'r':
                                emit.append('\u0631');
                                break;
                            case 's':
                                emit.append('\u0633');
                                break;
                            case 'Z':
                                emit.append('\u0635');
                                break;
                            case 't':
                                emit.append('\u0637');
                                break;
                            case 'w':
                                emit.append('\u0648');
                                break;
                            case 'x':
                                emit.append('\u062e');
                                break;
                            case 'z':
                                emit.append('\u0632');
                                break;
                            case '^':
                                emit.append('\u0305');// combining overline
                                continue;
                            default:
                                throw new LexException("Unknown letter in diagram at " + yychar);
                        }
                        emit.append('\u200C'); // ZWNJ
                    }
                    return emit.toString();
                }
                case 20: {
                    return "\uFDF2"; // Allah ligature
                }
                default:
                    if (zzInput == YYEOF && zzStartRead == zzCurrentPos) {
                        zzAtEOF = true;
                        return null;
                    } else {
                        zzScanError(ZZ_NO_MATCH);
                    }
            }
        }
    }
}
