package unnamed;

import java.io.IOException;

public class BuckwalterLex implements LexS
{

    public static final int YYEOF = -1;

    private static final int YY_BUFFERSIZE = 16384;

    public static final int NONINITIAL = 1;

    public static final int YYINITIAL = 0;

    private static final String yycmap_packed = "\n\0\u0001\0\u0015\0\u0001\u0011\f\0\u0001\u0012\u0013\0\u0002%\u0001\0\u0001%\u0001\0\u0001%\u0001\0\u0007%\u0002\0\u0005%\u0001\0\u0001%\u0002\0\u0001%\u0006\0\u0001\u0014\u0007\0\u0001\u0016\u0002\0\u0001\u0017\b\0\u0001\u0013\u0003\0\u0001\u0015\u0086\0\u0001\u0018\u0001\u0003\u001e\0\u0001#\u0001\u000f\b\0\u0001$\u0001\u00024\0\u0001\u001e\u0001\t\t\0\u0001\u0010z\0\u0001\u001a\u0001\u0005\u00d6\0\u0001\u0001\u0001\u000e\u1b4c\0\u0001 \u0001\u000b\u0001\u001d\u0001\b\u0014\0\u0001\u001b\u0001\u0006\u0004\0\u0001\u001c\u0001\u00076\0\u0001\u001f\u0001\n\b\0\u0001!\u0001\f\u0001\u0019\u0001\u0004\"\0\u0001\"\u0001\r\ue16c\0";

    private static final char yycmap[] = yy_unpack_cmap(yycmap_packed);

    private static final byte YY_ATTRIBUTE[];

    private static final int yy_rowMap[];

    private static final String yy_packed0 = "\u0001\u0003\u0001\u0004\u0001\u0005\u0001\u0006\u0001\u0007\u0001\b\u0001\t\u0001\n\u0001\u000b\u0001\f\u0001\r\u0001\u000e\u0001\u000f\u0001\u0010\u0001\u0011\u0001\u0012\u0001\u0013\u0001\u0014\u0001\u0015\u0001\u0016\u0001\u0017\u0001\u0003\u0001\u0018\u0001\u0003\u0001\u0019\u0001\u001a\u0001\u001b\u0001\u001c\u0001\u001d\u0001\u001e\u0001\u001f\u0001 \u0001!\u0001\"\u0001#\u0001$\u0001%\u0001&\u0001\u0003\u0001\u0004\u0001'\u0001\u0006\u0001\u0007\u0001\b\u0001\t\u0001\n\u0001\u000b\u0001\f\u0001\r\u0001\u000e\u0001\u000f\u0001\u0010\u0001\u0011\u0001\u0012\u0001\u0013\u0001\u0014\u0001\u0015\u0001(\u0001)\u0001\u0003\u0001*\u000f\u0003)\0\u0001+\u000f\0\u0001,\u0001-\u0001\0\u0001.\u0010\0\u0001/%\0\u00010%\0\u00011\u0015\0\u00012\u000f\0\u00013%\0\u000119\0\u00014\u0010\0\u00025\u0002\0\f5\u0001\0\u00025\u0002\0\u00015\u0001\0\u000f5\u00026\u0002\0\f6\u0001\0\u00026\u0002\0\u00016\u0001\0\u000f6\u0012\0\u00017\u0013\0";

    private static final int yytrans[] = yy_unpack();

    private static final int YY_UNKNOWN_ERROR = 0;

    private static final int YY_ILLEGAL_STATE = 1;

    private static final int YY_NO_MATCH = 2;

    private static final int YY_PUSHBACK_2BIG = 3;

    private static final String YY_ERROR_MSG[] = { "Unkown internal scanner error",
            "Internal error: unknown state", "Error: could not match input",
            "Error: pushback value was too large", };

    private java.io.Reader yy_reader;

    private int yy_state;

    private int yy_lexical_state = YYINITIAL;

    private char yy_buffer[] = new char[YY_BUFFERSIZE];

    private int yy_markedPos;

    private int yy_pushbackPos;

    private int yy_currentPos;

    private int yy_startRead;

    private int yy_endRead;

    private int yyline;

    private int yychar;

    private int yycolumn;

    private boolean yy_atBOL = true;

    private boolean yy_atEOF;

    String last;

    // Enters NONINITIAL; a token equal to the previous one is returned as "~".
    private String convert(String token)
    {
        yybegin(NONINITIAL);

        if (token.equals(last))
            return "~";
        else
        {
            last = token;
            return token;
        }
    }

    public BuckwalterLex(java.io.Reader in)
    {
        this.yy_reader = in;
    }

    public BuckwalterLex(java.io.InputStream in)
    {
        this(new java.io.InputStreamReader(in));
    }

    private static int[] yy_unpack()
    {
        int result[] = new int[494];
        int offset = 0;
        offset = yy_unpack(yy_packed0, offset, result);
        return result;
    }

    private static int yy_unpack(String packed, int offset, int[] result)
    {
        int i = 0;
        int j = offset;
        int l = packed.length();
        while (i < l) {
            int count = packed.charAt(i++);
            int value = packed.charAt(i++);
            value--;
            do result[j++] = value;
            while (--count > 0);
        }
        return j;
    }

    private static char[] yy_unpack_cmap(String packed)
    {
        char[] map = new char[65536];
        int i = 0;
        int j = 0;
        while (i < 146) {
            int count = packed.charAt(i++);
            char value = packed.charAt(i++);
            do {
                map[j++] = value;
            } while (--count > 0);
        }
        return map;
    }

    private int yy_advance() throws IOException
    {
        int numRead;
        if (yy_currentPos < yy_endRead)
            return yy_buffer[yy_currentPos++];
        if (yy_atEOF) {
            return YYEOF;
        } else {
            if (yy_startRead > 0) {
                System.arraycopy(yy_buffer, yy_startRead, yy_buffer, 0, yy_endRead - yy_startRead);
                yy_endRead -= yy_startRead;
                yy_currentPos -= yy_startRead;
                yy_markedPos -= yy_startRead;
                yy_pushbackPos -= yy_startRead;
                yy_startRead = 0;
            }
            if (yy_currentPos >= yy_buffer.length) {
                char newBuffer[] = new char[yy_currentPos * 2];
                System.arraycopy(yy_buffer, 0, newBuffer, 0, yy_buffer.length);
                yy_buffer = newBuffer;
            }
            numRead = yy_reader.read(yy_buffer, yy_endRead, yy_buffer.length - yy_endRead);
            if (numRead == -1)
                return YYEOF;
            yy_endRead += numRead;
            return yy_buffer[yy_currentPos++];
        }
    }

    public final void yyclose() throws IOException
    {
        yy_atEOF = true;
        yy_endRead = yy_startRead;
        if (yy_reader != null)
            yy_reader.close();
    }

    public final void yyreset(java.io.Reader reader) throws IOException
    {
        yyclose();
        yy_reader = reader;
        yy_atBOL = true;
        yy_atEOF = false;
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

    public final int yystate()
    {
        return yy_lexical_state;
    }

    public final void yybegin(int newState)
    {
        yy_lexical_state = newState;
    }

    public final String yytext()
    {
        return new String(yy_buffer, yy_startRead, yy_markedPos - yy_startRead);
    }

    public final char yycharat(int pos)
    {
        return yy_buffer[yy_startRead + pos];
    }

    public final int yylength()
    {
        return yy_markedPos - yy_startRead;
    }

    private void yy_ScanError(int errorCode)
    {
        String message;
        try {
            message = YY_ERROR_MSG[errorCode];
        } catch (ArrayIndexOutOfBoundsException e) {
            message = YY_ERROR_MSG[YY_UNKNOWN_ERROR];
        }
        throw new Error(message);
    }

    private void yypushback(int number)
    {
        if (number > yylength())
            yy_ScanError(YY_PUSHBACK_2BIG);
        yy_markedPos -= number;
    }

    public String yylex() throws IOException
    {
        yy_pushbackPos = -1;
        do {
            int yy_input;
            yy_currentPos = yy_startRead = yy_markedPos;
            yy_state = yy_lexical_state;
            boolean yy_was_pushback = false;
            int yy_action = -1;
            do {
                yy_input = yy_advance();
                if (yy_input == YYEOF)
                    break;
                int yy_next = yytrans[yy_rowMap[yy_state] + yycmap[yy_input]];
                if (yy_next == -1)
                    break;
                yy_state = yy_next;
                int yy_attributes = YY_ATTRIBUTE[yy_state];
                if ((yy_attributes & 2) > 0)
                    yy_pushbackPos = yy_currentPos;
                if ((yy_attributes & 1) > 0) {
                    yy_was_pushback = (yy_attributes & 4) > 0;
                    yy_action = yy_state;
                    yy_markedPos = yy_currentPos;
                    if ((yy_attributes & 8) > 0)
                        break;
                }
            } while (true);
            if (yy_was_pushback)
                yy_markedPos = yy_pushbackPos;
            switch (yy_action) {
            case 21:
                return convert(">u");

            case 45:
            case 51:
                return convert("}");

            case 46:
                return convert("y}");

            case 52:
                return convert("u&");

            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
                continue;

            default:
                if (yy_input == YYEOF && yy_startRead == yy_currentPos) {
                    yy_atEOF = true;
                    return null;
                }
                yy_ScanError(YY_NO_MATCH);
                break;

            case 2:
            case 39:
            case 40:
            case 41:
                return convert("" + yycharat(0));

            case 3:
                return convert("'");

            case 4:
                return convert("Ay");

            case 5:
                return convert("A");

            case 6:
                return convert("v");

            case 7:
                return convert("j");

            case 8:
                return convert("H");

            case 9:
                return convert("x");

            case 10:
                return convert("*");

            case 11:
                return convert("$");

            case 12:
                return convert("S");

            case 13:
                return convert("D");

            case 14:
                return convert("T");

            case 15:
                return convert("Z");

            case 16:
                return convert("E");

            case 17:
                return convert("g");

            case 18:
                return convert("w");

            case 19:
                yybegin(YYINITIAL);
                return " ";

            case 20:
                yybegin(YYINITIAL);
                return "-";

            case 22:
                return convert(">a");

            case 23:
                return convert("<");

            case 24:
                return convert("^A");

            case 25:
                return convert("^v");

            case 26:
                return convert("^j");

            case 27:
                return convert("^H");

            case 28:
                return convert("^x");

            case 29:
                return convert("^*");

            case 30:
                return convert("^$");

            case 31:
                return convert("^S");

            case 32:
                return convert("^T");

            case 33:
                return convert("^D");

            case 34:
                return convert("^Z");

            case 35:
                return convert("^g");

            case 36:
                return convert("^Ay");

            case 37:
                return convert("^" + Character.toLowerCase(yycharat(0)));

            case 38:
                return convert("y");

            case 42:
                return convert("|");

            case 43:
                return convert("&");

            case 44:
                return convert(">");

            case 50:
                return convert("i}");

            case 53:
                return convert("a>");

            case 54:
                yybegin(YYINITIAL);
                return "Aal-";
            }
        } while (true);
    }

    static
    {
        yy_rowMap = new int[] { 0, 38, 76, 114, 152, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76,
                76, 76, 190, 228, 266, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 76, 152, 190, 304,
                266, 76, 76, 342, 76, 76, 380, 418, 456, 76, 76, 76, 76, 76 };
        YY_ATTRIBUTE = new byte[] { 0, 0, 9, 3, 1, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9,
                1, 1, 1, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 1, 1, 1, 1, 9, 9, 5, 9, 9, 2, 2, 0, 9, 13, 13,
                13, 9 };
    }
}
