package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class ArabicRomanLex implements LexS {
    public static final int YYEOF = -1;
    private static final int YY_BUFFERSIZE = 16384;
    public static final int NONINITIAL = 1;
    public static final int YYINITIAL = 0;
    public static final int ROOT = 2;
    private static final String yycmap_packed = "\n\0\u0001\n\u0002\t\u0001\u000b\u0012\0\u0001\f\u0003\0\u0001\u0012\u0001\0\u0001-\u0001\u0001\u0002\0\u0001\u0011\u0002\0\u0001$\u000e\0\u0001)\u0001\0\u0001'\u0001\0\u0001\u001d\u0001\u001a\u0002\0\u0001\u0014\u0001\u0017\u0001 \u0001\u0005\u0001\u000f\u0002\0\u0001\u001f\u0002\0\u0001\u001e\u0004\0\u0001\u0013\u0001\u0015\u0004\0\u0001\u001b\u0001\u0016\u0003\0\u0001#\u0001\u001d\u0001!\u0001\u0019\u0001\u0007\u0001\0\u0001\u0007\u0001\0\u0001\b\u0001\u0018\u0001+\u0001\u0002\u0001\u000e\u0001\u0007\u0001*\u0002\u0007\u0001\u0006\u0001\u001c\u0003\u0007\u0001,\u0001(\u0001\r\u0001\u0004\u0001\u0010\u0001\u0003\u0001\u0007\u0001&\u0001%\u0001\u0001\u0001\"\u0006\0\u0001\t\u1fa2\0\u0002\t\udfd6\0";
    static private final char[] yycmap = yy_unpack_cmap(yycmap_packed);
    private static final int[] yy_rowMap;
    private static final String yy_packed0 = "\u0002\u0004\u0001\u0005\u0001\u0006\u0001\u0007\u0001\u0004\u0001\b\u0001\t\u0001\n\u0001\u0004\u0001\u000b\u0001\u0004\u0001\f\u0001\r\u0001\u000e\u0001\u000f\u0001\u0010\u0001\u0011\u0001\u0012\u0001\u0013\u0001\u0014\u0001\u0015\u0001\u0016\u0001\u0017\u0001\u0018\u0001\u0019\u0001\u001a\u0001\u001b\u0001\u001c\u0001\b\u0001\u001d\u0001\u001e\u0001\u001f\u0001 \u0001!\u0001\"\u0001#\u0001$\u0001%\u0001&\u0001'\u0001(\u0003\t\u0002\u0004\u0001)\u0001\u0005\u0001*\u0001+\u0001\u0004\u0001\b\u0002\u0005\u0001\u0004\u0001\u000b\u0001\u0004\u0001\f\u0001,\u0001-\u0001.\u0001/\u00010\u00011\u00012\u00013\u00014\u00015\u00016\u00017\u0001\u0019\u00018\u0001\u001b\u0001\u001c\u0001\b\u0001\u001d\u0001\u001e\u0001\u001f\u0001 \u0001!\u00019\u0001#\u0001:\u0001\u0004\u0001)\u0001;\u0001)\u0003\u0005\u0001<\u0002\u0004\u0001\u0005\u0002=\u0001\u0004\u0001\b\u0002\u0005\u0001\u0004\u0001\u000b\u0001\u0004\u0001\f\u0001,\u0001-\u0001.\u0001/\u00010\u00011\u00012\u00013\u00014\u00015\u00016\u00017\u0001\u0019\u00018\u0001\u001b\u0001\u001c\u0001\b\u0001\u001d\u0001\u001e\u0001\u001f\u0001 \u0001!\u00019\u0001#\u0003\u0004\u0001\u0005\u0001\u0004\u0003\u0005\u0001\u0004/\0\u0001>\u0001?\u0001>\u0001@\u0001>\u0001\0\u0002>\u0004\0\u000b>\u0001\0\u0001?\u0001A\n\0\u0001>\u0001\0\u0001>\u0001?\u0004>\u0001B\u0001\0\u0001C\u0001\0\u0002>\u0001C\u0001D\u0002C\u0003\0\u0001D\u000bC\r\0\u0001C\u0001\0\u0001C\u0001\0\u0005C\u0001\0\u0001>\u0001\0\u0003>\u0001\0\u0002>\u0004\0\u000b>\r\0\u0001>\u0001\0\u0001>\u0001\0\u0005>\u0001\0\u0001>\u0001\0\u0001E\u0002>\u0001\0\u0002>\u0004\0\u000b>\r\0\u0001>\u0001\0\u0001>\u0001\0\u0005>\u0001\0\u0001F\u0001\0\u0003F\u0001\0\u0002F\u0004\0\u000bF\r\0\u0001F\u0001\0\u0001F\u0001\0\u0005F\u0001\0\u0001G\u0001\0\u0003G\u0001\0\u0002G\u0004\0\u000bG\r\0\u0001G\u0001\0\u0001G\u0001\0\u0005G\u0001\0\u0001H\u0001\0\u0003H\u0001\0\u0002H\u0004\0\u000bH\r\0\u0001H\u0001\0\u0001H\u0001\0\u0005H\u0001\0\u0001I\u0001\0\u0003I\u0001\0\u0002I\u0004\0\u000bI\r\0\u0001I\u0001\0\u0001I\u0001\0\u0005I\u0001\0\u0001J\u0001\0\u0003J\u0001\0\u0002J\u0004\0\u000bJ\r\0\u0001J\u0001\0\u0001J\u0001\0\u0005J\u0001\0\u0001K\u0001\0\u0003K\u0001\0\u0002K\u0004\0\u000bK\r\0\u0001K\u0001\0\u0001K\u0001\0\u0005K\u0001\0\u0001L\u0001\0\u0003L\u0001\0\u0002L\u0004\0\u000bL\r\0\u0001L\u0001\0\u0001L\u0001\0\u0005L\u0001\0\u0001M\u0001\0\u0003M\u0001\0\u0002M\u0004\0\u000bM\r\0\u0001M\u0001\0\u0001M\u0001\0\u0005M\u0001\0\u0001N\u0001\0\u0003N\u0001\0\u0002N\u0004\0\u000bN\r\0\u0001N\u0001\0\u0001N\u0001\0\u0005N\u0001\0\u0001O\u0001\0\u0003O\u0001\0\u0002O\u0004\0\u000bO\r\0\u0001O\u0001\0\u0001O\u0001\0\u0005O\u0001\0\u0001P\u0001\0\u0003P\u0001\0\u0002P\u0004\0\u000bP\r\0\u0001P\u0001\0\u0001P\u0001\0\u0005P\u0001\0\u0001Q\u0001\0\u0003Q\u0001\0\u0002Q\u0004\0\u000bQ\r\0\u0001Q\u0001\0\u0001Q\u0001\0\u0005Q\u001a\0\u00018\u0015\0\u0001R\u0001S\u0015\0\u0001T\u0006\0\u0001U\t\0\u0001V\u001d\0\u0001W,\0\u0001X\u0010\0\u0001Y\u001c\0\u0001Z\u000e\0\u0001[\t\0\u0001\\+\0\u0001]-\0\u0001^\u0001\0\u0001A\u0014\0\u0001^\u0001A\r\0\u0001^\u0006\0\u0001_\u0003\0\u0004_\u0003\0\f_\r\0\u0001_\u0001\0\u0001_\u0001\0\u0005_\u0019\0\u0001`\u0006\0\u0001U\u0011\0\u0001aQ\0\u0001b\u0006\0\u0001>\u0001\0\u0003>\u0001\0\u0002>\u0001\0\u0001c\u0001\0\u0001c\u000b>\r\0\u0001>\u0001\0\u0001>\u0001\0\u0005>\u0001\0\u0001>\u0001\0\u0003>\u0001\0\u0002>\u0002d\u0001e\u0001f\u000b>\r\0\u0001>\u0001\0\u0001>\u0001\0\u0005>\u0001\0\u0001F\u0001\0\u0003F\u0001\0\u0002F\u0001\0\u0001g\u0001\0\u0001g\u000bF\r\0\u0001F\u0001\0\u0001F\u0001\0\u0005F\u0001\0\u0001G\u0001\0\u0003G\u0001\0\u0002G\u0001\0\u0001h\u0001\0\u0001h\u000bG\r\0\u0001G\u0001\0\u0001G\u0001\0\u0005G\u0001\0\u0001H\u0001\0\u0003H\u0001\0\u0002H\u0001\0\u0001i\u0001\0\u0001i\u000bH\r\0\u0001H\u0001\0\u0001H\u0001\0\u0005H\u0001\0\u0001I\u0001\0\u0003I\u0001\0\u0002I\u0001\0\u0001j\u0001\0\u0001j\u000bI\r\0\u0001I\u0001\0\u0001I\u0001\0\u0005I\u0001\0\u0001J\u0001\0\u0003J\u0001\0\u0002J\u0001\0\u0001k\u0001\0\u0001k\u000bJ\r\0\u0001J\u0001\0\u0001J\u0001\0\u0005J\u0001\0\u0001K\u0001\0\u0003K\u0001\0\u0002K\u0001\0\u0001l\u0001\0\u0001l\u000bK\r\0\u0001K\u0001\0\u0001K\u0001\0\u0005K\u0001\0\u0001L\u0001\0\u0003L\u0001\0\u0002L\u0001\0\u0001m\u0001\0\u0001m\u000bL\r\0\u0001L\u0001\0\u0001L\u0001\0\u0005L\u0001\0\u0001M\u0001\0\u0003M\u0001\0\u0002M\u0001\0\u0001n\u0001\0\u0001n\u000bM\r\0\u0001M\u0001\0\u0001M\u0001\0\u0005M\u0001\0\u0001N\u0001\0\u0003N\u0001\0\u0002N\u0001\0\u0001o\u0001\0\u0001o\u000bN\r\0\u0001N\u0001\0\u0001N\u0001\0\u0005N\u0001\0\u0001O\u0001\0\u0003O\u0001\0\u0002O\u0001\0\u0001p\u0001\0\u0001p\u000bO\r\0\u0001O\u0001\0\u0001O\u0001\0\u0005O\u0001\0\u0001P\u0001\0\u0003P\u0001\0\u0002P\u0001\0\u0001q\u0001\0\u0001q\u000bP\r\0\u0001P\u0001\0\u0001P\u0001\0\u0005P\u0001\0\u0001Q\u0001\0\u0003Q\u0001\0\u0002Q\u0001\0\u0001r\u0001\0\u0001r\u000bQ\r\0\u0001Q\u0001\0\u0001Q\u0001\0\u0005Q*\0\u0001s'\0\u0001t\u0005\0\u0001u-\0\u0001v-\0\u0001Y'\0\u0001t\n\0\u0001D\u0003\0\u0004D\u0003\0\fD\r\0\u0001D\u0001\0\u0001D\u0001\0\u0005D\n\0\u0001d<\0\u0001w\b\0\u0001x\u0001\0\u0001t\"\0\u0001y>\0\u0001u\u0014\0\u0001z\u001a\0\u0001{\u001a\0\u0001w?\0\u0001|\u0005\0\u0001}-\0\u0001~*\0";
    private static final int[] yytrans;

    static {
        yy_rowMap = new int[126];
        yy_rowMap[1] = 46;
        yy_rowMap[2] = 92;
        yy_rowMap[3] = 138;
        yy_rowMap[4] = 138;
        yy_rowMap[5] = 184;
        yy_rowMap[6] = 230;
        yy_rowMap[7] = 138;
        yy_rowMap[8] = 276;
        yy_rowMap[9] = 322;
        yy_rowMap[10] = 138;
        yy_rowMap[11] = 138;
        yy_rowMap[12] = 368;
        yy_rowMap[13] = 414;
        yy_rowMap[14] = 460;
        yy_rowMap[15] = 506;
        yy_rowMap[16] = 552;
        yy_rowMap[17] = 598;
        yy_rowMap[18] = 644;
        yy_rowMap[19] = 690;
        yy_rowMap[20] = 736;
        yy_rowMap[21] = 782;
        yy_rowMap[22] = 828;
        yy_rowMap[23] = 874;
        yy_rowMap[24] = 920;
        yy_rowMap[25] = 966;
        yy_rowMap[26] = 138;
        yy_rowMap[27] = 138;
        yy_rowMap[28] = 138;
        yy_rowMap[29] = 138;
        yy_rowMap[30] = 138;
        yy_rowMap[31] = 138;
        yy_rowMap[32] = 138;
        yy_rowMap[33] = 1012;
        yy_rowMap[34] = 138;
        yy_rowMap[35] = 138;
        yy_rowMap[36] = 1058;
        yy_rowMap[37] = 1104;
        yy_rowMap[38] = 1150;
        yy_rowMap[39] = 1196;
        yy_rowMap[40] = 138;
        yy_rowMap[41] = 1242;
        yy_rowMap[42] = 1288;
        yy_rowMap[43] = 138;
        yy_rowMap[44] = 138;
        yy_rowMap[45] = 138;
        yy_rowMap[46] = 138;
        yy_rowMap[47] = 138;
        yy_rowMap[48] = 138;
        yy_rowMap[49] = 138;
        yy_rowMap[50] = 138;
        yy_rowMap[51] = 138;
        yy_rowMap[52] = 138;
        yy_rowMap[53] = 138;
        yy_rowMap[54] = 138;
        yy_rowMap[55] = 1334;
        yy_rowMap[56] = 138;
        yy_rowMap[57] = 138;
        yy_rowMap[58] = 1380;
        yy_rowMap[59] = 1426;
        yy_rowMap[60] = 138;
        yy_rowMap[61] = 1472;
        yy_rowMap[62] = 138;
        yy_rowMap[63] = 1472;
        yy_rowMap[64] = 138;
        yy_rowMap[65] = 1472;
        yy_rowMap[66] = 1472;
        yy_rowMap[67] = 138;
        yy_rowMap[68] = 1518;
        yy_rowMap[69] = 1564;
        yy_rowMap[70] = 1610;
        yy_rowMap[71] = 1656;
        yy_rowMap[72] = 1702;
        yy_rowMap[73] = 1748;
        yy_rowMap[74] = 1794;
        yy_rowMap[75] = 1840;
        yy_rowMap[76] = 1886;
        yy_rowMap[77] = 1932;
        yy_rowMap[78] = 1978;
        yy_rowMap[79] = 2024;
        yy_rowMap[80] = 2070;
        yy_rowMap[81] = 138;
        yy_rowMap[82] = 138;
        yy_rowMap[83] = 2116;
        yy_rowMap[84] = 138;
        yy_rowMap[85] = 2162;
        yy_rowMap[86] = 2208;
        yy_rowMap[87] = 2254;
        yy_rowMap[88] = 2300;
        yy_rowMap[89] = 138;
        yy_rowMap[90] = 138;
        yy_rowMap[91] = 2346;
        yy_rowMap[92] = 138;
        yy_rowMap[93] = 138;
        yy_rowMap[94] = 138;
        yy_rowMap[95] = 138;
        yy_rowMap[96] = 1288;
        yy_rowMap[97] = 138;
        yy_rowMap[98] = 138;
        yy_rowMap[99] = 138;
        yy_rowMap[100] = 2392;
        yy_rowMap[101] = 138;
        yy_rowMap[102] = 138;
        yy_rowMap[103] = 138;
        yy_rowMap[104] = 138;
        yy_rowMap[105] = 138;
        yy_rowMap[106] = 138;
        yy_rowMap[107] = 138;
        yy_rowMap[108] = 138;
        yy_rowMap[109] = 138;
        yy_rowMap[110] = 138;
        yy_rowMap[111] = 138;
        yy_rowMap[112] = 138;
        yy_rowMap[113] = 138;
        yy_rowMap[114] = 2438;
        yy_rowMap[115] = 138;
        yy_rowMap[116] = 2484;
        yy_rowMap[117] = 2530;
        yy_rowMap[118] = 2576;
        yy_rowMap[119] = 2622;
        yy_rowMap[120] = 2668;
        yy_rowMap[121] = 2714;
        yy_rowMap[122] = 2760;
        yy_rowMap[123] = 138;
        yy_rowMap[124] = 138;
        yy_rowMap[125] = 138;
        yytrans = yy_unpack();
    }

    private static final int YY_UNKNOWN_ERROR = 0;
    private static final int YY_ILLEGAL_STATE = 1;
    private static final int YY_NO_MATCH = 2;
    private static final int YY_PUSHBACK_2BIG = 3;
    private static final String[] YY_ERROR_MSG = new String[]{
            "Unkown internal scanner error", "Internal error: unknown state", "Error: could not match input", "Error: pushback value was too large"
    };
    private static final byte[] YY_ATTRIBUTE;

    static {
        YY_ATTRIBUTE = new byte[126];
        YY_ATTRIBUTE[3] = 9;
        YY_ATTRIBUTE[4] = 9;
        YY_ATTRIBUTE[5] = 3;
        YY_ATTRIBUTE[6] = 3;
        YY_ATTRIBUTE[7] = 9;
        YY_ATTRIBUTE[8] = 3;
        YY_ATTRIBUTE[9] = 3;
        YY_ATTRIBUTE[10] = 9;
        YY_ATTRIBUTE[11] = 9;
        YY_ATTRIBUTE[12] = 3;
        YY_ATTRIBUTE[13] = 3;
        YY_ATTRIBUTE[14] = 3;
        YY_ATTRIBUTE[15] = 3;
        YY_ATTRIBUTE[16] = 3;
        YY_ATTRIBUTE[17] = 3;
        YY_ATTRIBUTE[18] = 3;
        YY_ATTRIBUTE[19] = 3;
        YY_ATTRIBUTE[20] = 3;
        YY_ATTRIBUTE[21] = 3;
        YY_ATTRIBUTE[22] = 3;
        YY_ATTRIBUTE[23] = 3;
        YY_ATTRIBUTE[24] = 1;
        YY_ATTRIBUTE[25] = 1;
        YY_ATTRIBUTE[26] = 9;
        YY_ATTRIBUTE[27] = 9;
        YY_ATTRIBUTE[28] = 9;
        YY_ATTRIBUTE[29] = 9;
        YY_ATTRIBUTE[30] = 9;
        YY_ATTRIBUTE[31] = 9;
        YY_ATTRIBUTE[32] = 9;
        YY_ATTRIBUTE[33] = 1;
        YY_ATTRIBUTE[34] = 9;
        YY_ATTRIBUTE[35] = 9;
        YY_ATTRIBUTE[36] = 1;
        YY_ATTRIBUTE[37] = 1;
        YY_ATTRIBUTE[38] = 1;
        YY_ATTRIBUTE[39] = 1;
        YY_ATTRIBUTE[40] = 9;
        YY_ATTRIBUTE[41] = 3;
        YY_ATTRIBUTE[42] = 3;
        YY_ATTRIBUTE[43] = 9;
        YY_ATTRIBUTE[44] = 9;
        YY_ATTRIBUTE[45] = 9;
        YY_ATTRIBUTE[46] = 9;
        YY_ATTRIBUTE[47] = 9;
        YY_ATTRIBUTE[48] = 9;
        YY_ATTRIBUTE[49] = 9;
        YY_ATTRIBUTE[50] = 9;
        YY_ATTRIBUTE[51] = 9;
        YY_ATTRIBUTE[52] = 9;
        YY_ATTRIBUTE[53] = 9;
        YY_ATTRIBUTE[54] = 9;
        YY_ATTRIBUTE[55] = 1;
        YY_ATTRIBUTE[56] = 9;
        YY_ATTRIBUTE[57] = 9;
        YY_ATTRIBUTE[58] = 1;
        YY_ATTRIBUTE[59] = 1;
        YY_ATTRIBUTE[60] = 9;
        YY_ATTRIBUTE[62] = 13;
        YY_ATTRIBUTE[63] = 5;
        YY_ATTRIBUTE[64] = 13;
        YY_ATTRIBUTE[65] = 5;
        YY_ATTRIBUTE[66] = 5;
        YY_ATTRIBUTE[67] = 13;
        YY_ATTRIBUTE[68] = 2;
        YY_ATTRIBUTE[81] = 9;
        YY_ATTRIBUTE[82] = 9;
        YY_ATTRIBUTE[83] = 1;
        YY_ATTRIBUTE[84] = 9;
        YY_ATTRIBUTE[85] = 1;
        YY_ATTRIBUTE[88] = 1;
        YY_ATTRIBUTE[89] = 9;
        YY_ATTRIBUTE[90] = 9;
        YY_ATTRIBUTE[91] = 2;
        YY_ATTRIBUTE[92] = 9;
        YY_ATTRIBUTE[93] = 13;
        YY_ATTRIBUTE[94] = 13;
        YY_ATTRIBUTE[95] = 9;
        YY_ATTRIBUTE[96] = 2;
        YY_ATTRIBUTE[97] = 9;
        YY_ATTRIBUTE[98] = 13;
        YY_ATTRIBUTE[99] = 13;
        YY_ATTRIBUTE[100] = 5;
        YY_ATTRIBUTE[101] = 13;
        YY_ATTRIBUTE[102] = 13;
        YY_ATTRIBUTE[103] = 13;
        YY_ATTRIBUTE[104] = 13;
        YY_ATTRIBUTE[105] = 13;
        YY_ATTRIBUTE[106] = 13;
        YY_ATTRIBUTE[107] = 13;
        YY_ATTRIBUTE[108] = 13;
        YY_ATTRIBUTE[109] = 13;
        YY_ATTRIBUTE[110] = 13;
        YY_ATTRIBUTE[111] = 13;
        YY_ATTRIBUTE[112] = 13;
        YY_ATTRIBUTE[113] = 13;
        YY_ATTRIBUTE[114] = 1;
        YY_ATTRIBUTE[115] = 9;
        YY_ATTRIBUTE[123] = 9;
        YY_ATTRIBUTE[124] = 9;
        YY_ATTRIBUTE[125] = 9;
    }

    private Reader yy_reader;
    private int yy_state;
    private int yy_lexical_state = YYINITIAL;
    private char[] yy_buffer = new char[YY_BUFFERSIZE];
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
    private String last = "";
    private boolean uppercase = false;
    private boolean postconsonantal = true;
    private boolean article = false;

    private String convert(String roman) {
        if (yystate() != ROOT) {
            yybegin(NONINITIAL);
        }
        if (roman.length() > 0) {
            char lastChar = roman.charAt(roman.length() - 1);
            postconsonantal = lastChar != '\u0101' && lastChar != '\u012b' && lastChar != '\u016b' && lastChar != 'a' && lastChar != 'u' && lastChar != 'i';
        } else {
            postconsonantal = false;
        }
        if (uppercase) {
            roman = roman.toUpperCase();
        }
        uppercase = false;
        return roman;
    }

    public ArabicRomanLex(Reader in) {
        yy_reader = in;
    }

    public ArabicRomanLex(InputStream in) {
        this(new InputStreamReader(in));
    }

    private static int[] yy_unpack() {
        final int[] trans = new int[2806];
        int offset = 0;
        offset = yy_unpack(yy_packed0, offset, trans);
        return trans;
    }

    private static int yy_unpack(final String packed, int offset, final int[] trans) {
        int i = 0;
        int j = offset;
        final int l = packed.length();
        while (i < l) {
            int count = packed.charAt(i++);
            int value = packed.charAt(i++);
            --value;
            do {
                trans[j++] = value;
            } while (--count > 0);
        }
        return j;
    }

    static private char[] yy_unpack_cmap(final String packed) {
        final char[] map = new char[65536];
        int i = 0;
        int j = 0;
        while (i < 148) {
            int count = packed.charAt(i++);
            final char value = packed.charAt(i++);
            do {
                map[j++] = value;
            } while (--count > 0);
        }
        return map;
    }

    private int yy_advance() throws IOException {
        if (yy_currentPos < yy_endRead) {
            return yy_buffer[yy_currentPos++];
        }
        if (yy_atEOF) {
            return YYEOF;
        }
        if (yy_startRead > 0) {
            System.arraycopy(yy_buffer, yy_startRead, yy_buffer, 0, yy_endRead - yy_startRead);
            yy_endRead -= yy_startRead;
            yy_currentPos -= yy_startRead;
            yy_markedPos -= yy_startRead;
            yy_pushbackPos -= yy_startRead;
            yy_startRead = 0;
        }
        if (yy_currentPos >= yy_buffer.length) {
            final char[] newBuffer = new char[yy_currentPos * 2];
            System.arraycopy(yy_buffer, 0, newBuffer, 0, yy_buffer.length);
            yy_buffer = newBuffer;
        }
        final int numRead = yy_reader.read(yy_buffer, yy_endRead, yy_buffer.length - yy_endRead);
        if (numRead == -1) {
            return YYEOF;
        }
        yy_endRead += numRead;
        return yy_buffer[yy_currentPos++];
    }

    public final void yyclose() throws IOException {
        yy_atEOF = true;
        yy_endRead = yy_startRead;
        if (yy_reader != null) {
            yy_reader.close();
        }
    }

    public final void yyreset(final Reader reader) throws IOException {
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

    public final int yystate() {
        return yy_lexical_state;
    }

    public final void yybegin(final int newState) {
        yy_lexical_state = newState;
    }

    public final String yytext() {
        return new String(yy_buffer, yy_startRead, yy_markedPos - yy_startRead);
    }

    public final char yycharat(final int pos) {
        return yy_buffer[yy_startRead + pos];
    }

    public final int yylength() {
        return yy_markedPos - yy_startRead;
    }

    private void yy_ScanError(final int errorCode) {
        String message;
        try {
            message = YY_ERROR_MSG[errorCode];
        } catch (ArrayIndexOutOfBoundsException e) {
            message = YY_ERROR_MSG[YY_UNKNOWN_ERROR];
        }
        throw new Error(message);
    }

    private void yypushback(final int number) {
        if (number > yylength()) {
            yy_ScanError(YY_PUSHBACK_2BIG);
        }
        yy_markedPos -= number;
    }

    public String yylex() throws IOException {
        yy_pushbackPos = -1;
        while (true) {
            int yy_action = -1;
            yy_currentPos = yy_startRead = yy_markedPos;
            yy_state = yy_lexical_state;
            boolean yy_was_pushback = false;
            int yy_input = 0;
            while (true) {
                yy_input = yy_advance();
                if (yy_input == YYEOF) {
                    break;
                }
                final int yy_next = yytrans[yy_rowMap[yy_state] + yycmap[yy_input]];
                if (yy_next == -1) {
                    break;
                }
                yy_state = yy_next;
                int yy_attributes = ArabicRomanLex.YY_ATTRIBUTE[yy_state];
                if ((yy_attributes & 0x2) > 0) {
                    yy_pushbackPos = yy_currentPos;
                }
                if ((yy_attributes & 0x1) <= 0) {
                    continue;
                }
                yy_was_pushback = ((yy_attributes & 0x4) > 0);
                yy_action = yy_state;
                yy_markedPos = yy_currentPos;
                if ((yy_attributes & 0x8) > 0) {
                    break;
                }
            }
            if (yy_was_pushback) {
                yy_markedPos = yy_pushbackPos;
            }
            switch (yy_action) {
                case 3: {
                    return convert(yytext());
                }
                case 4:
                case 6:
                case 8:
                case 9:
                case 24:
                case 38:
                case 42:
                case 58: {
                    return convert(last = yytext());
                }
                case 5:
                case 41: {
                    return convert(last = (postconsonantal ? "\u012b" : "y"));
                }
                case 7:
                case 127:
                case 128:
                case 129:
                case 130:
                case 131:
                case 132:
                case 133:
                case 134:
                case 135:
                case 136:
                case 137:
                case 138:
                case 139:
                case 140:
                case 141:
                case 142:
                case 143:
                case 144:
                case 145:
                case 146:
                case 147:
                case 148:
                case 149:
                case 150:
                case 151:
                case 152:
                case 153:
                case 154:
                case 155:
                case 156:
                case 157:
                case 158:
                case 159:
                case 160:
                case 161:
                case 162:
                case 163:
                case 164:
                case 165:
                case 166:
                case 167:
                case 168:
                case 169:
                case 170:
                case 171:
                case 172:
                case 173:
                case 174:
                case 175:
                case 176:
                case 177:
                case 178:
                case 179:
                case 180:
                case 181:
                case 182:
                case 183:
                case 184:
                case 185:
                case 186:
                case 187:
                case 188:
                case 189:
                case 190:
                case 191:
                case 192:
                    continue;
                case 10: {
                    yybegin(YYINITIAL);
                    article = false;
                    return "\n";
                }
                case 11: {
                    yybegin(YYINITIAL);
                    article = false;
                    return " ";
                }
                case 12:
                case 43: {
                    return convert(last = "\u1e6f");
                }
                case 13:
                case 44: {
                    return convert(last = "\u01e7");
                }
                case 14:
                case 45: {
                    return convert(last = "\u1e25");
                }
                case 15:
                case 46: {
                    return convert(last = "\u1e2b");
                }
                case 16:
                case 47: {
                    return convert(last = "\u1e0f");
                }
                case 17:
                case 48: {
                    return convert(last = "\u0161");
                }
                case 18:
                case 49: {
                    return convert(last = "\u1e63");
                }
                case 19:
                case 50: {
                    return convert(last = "\u1e0d");
                }
                case 20:
                case 51: {
                    return convert(last = "\u1e6d");
                }
                case 21:
                case 52: {
                    return convert(last = "\u1e93");
                }
                case 22:
                case 53: {
                    return convert(last = "\u02bf");
                }
                case 23:
                case 54: {
                    return convert(last = "\u0121");
                }
                case 25:
                case 55: {
                    return convert(last = "\u0101");
                }
                case 26: {
                    return convert(last = "\u0101");
                }
                case 27: {
                    return convert(last = "t");
                }
                case 28: {
                    return convert(last = "un");
                }
                case 29: {
                    return convert(last = "in");
                }
                case 30: {
                    return convert(last = "an");
                }
                case 31: {
                    return convert(last = "\u0101");
                }
                case 32: {
                    return convert(last);
                }
                case 33:
                case 56: {
                    uppercase = true;
                    continue;
                }
                case 34: {
                    yybegin(YYINITIAL);
                    return "-";
                }
                case 35: {
                    return convert(last = "\u0101");
                }
                case 36: {
                    return convert(last = "i");
                }
                case 37:
                case 89: {
                    last = "a";
                    return convert("a");
                }
                case 39:
                case 92: {
                    last = "i";
                    return convert("i");
                }
                case 40: {
                    return convert(last = "\u02be");
                }
                case 57: {
                    last = "\u0101";
                    return convert("\u02be\u0101");
                }
                case 59: {
                    if (!last.equals("u")) {
                        last = "\u02be";
                        return convert("u\u02be");
                    }
                    return convert(last = "\u02be");
                }
                case 60: {
                    return convert(last = yytext());
                }
                case 62:
                case 65: {
                    return convert(last = "y");
                }
                case 63:
                case 64: {
                    last = "y";
                    return convert("y");
                }
                case 66:
                case 67: {
                    return convert(last = "\u016b");
                }
                case 81: {
                    last = "i";
                    return convert("i");
                }
                case 82: {
                    return convert(last = "\u012b");
                }
                case 83:
                case 95: {
                    return convert(last = "\u0101");
                }
                case 84: {
                    return convert(last = "an");
                }
                case 85:
                case 88:
                case 114:
                case 115: {
                    if (!article) {
                        last = "l";
                        article = true;
                        yybegin(YYINITIAL);
                        return "al-";
                    }
                    last = "l";
                    return convert("\u0101l");
                }
                case 90: {
                    last = "u";
                    return convert("u");
                }
                case 93: {
                    if (postconsonantal) {
                        last = "y";
                        return convert("iy");
                    }
                    return convert(last = "y");
                }
                case 94: {
                    return convert(last = (postconsonantal ? "\u016b" : "w"));
                }
                case 97: {
                    last = "u";
                    return convert("\u02beu");
                }
                case 98: {
                    yybegin(ROOT);
                    return convert(last = yytext());
                }
                case 99:
                case 100:
                case 101: {
                    last = "\u012b";
                    return convert("f\u012b");
                }
                case 102: {
                    yybegin(ROOT);
                    return convert(last = "\u1e6f");
                }
                case 103: {
                    yybegin(ROOT);
                    return convert(last = "\u01e7");
                }
                case 104: {
                    yybegin(ROOT);
                    return convert(last = "\u1e25");
                }
                case 105: {
                    yybegin(ROOT);
                    return convert(last = "\u1e2b");
                }
                case 106: {
                    yybegin(ROOT);
                    return convert(last = "\u1e0f");
                }
                case 107: {
                    yybegin(ROOT);
                    return convert(last = "\u0161");
                }
                case 108: {
                    yybegin(ROOT);
                    return convert(last = "\u1e63");
                }
                case 109: {
                    yybegin(ROOT);
                    return convert(last = "\u1e0d");
                }
                case 110: {
                    yybegin(ROOT);
                    return convert(last = "\u1e6d");
                }
                case 111: {
                    yybegin(ROOT);
                    return convert(last = "\u1e93");
                }
                case 112: {
                    yybegin(ROOT);
                    return convert(last = "\u02bf");
                }
                case 113: {
                    yybegin(ROOT);
                    return convert(last = "\u0121");
                }
                case 123: {
                    last = "h";
                    return convert("Allah");
                }
                case 124: {
                    last = "\u012b";
                    return convert("alla\u1e0f\u012b");
                }
                case 125: {
                    last = "\u012b";
                    return convert("allat\u012b");
                }
                default: {
                    if (yy_input != YYEOF || yy_startRead != yy_currentPos) {
                        yy_ScanError(YY_NO_MATCH);
                        continue;
                    }
                    yy_atEOF = true;
                    return null;
                }
            }
        }
    }
}
