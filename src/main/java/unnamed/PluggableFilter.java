package unnamed;

import java.io.Reader;
import java.io.StringReader;

/**
 * One display view of a language: encode turns the stored (canonical) text into the displayed
 * form, decode turns it back. Each direction is done by an engine named in the langspec: a class
 * of this package that is an Encoder (no-arg constructor), a Lex or a LexS (Reader constructor).
 */
public class PluggableFilter {

  private String description;
  private Class encoder, decoder;

  public PluggableFilter(String description, String encoder, String decoder)
    throws ClassNotFoundException {
    this.description = description;
    this.encoder = Class.forName("unnamed." + encoder);
    this.decoder = Class.forName("unnamed." + decoder);
  }

  public String getDescription() {
    return description;
  }

  public String encode(String text) {
    return run(encoder, text);
  }

  public String decode(String text) {
    return run(decoder, text);
  }

  /**
   * Input an engine refuses is returned unchanged, so a display never fails on odd text.
   */
  private static String run(Class engine, String text) {
    try {
      if (Encoder.class.isAssignableFrom(engine))
        return ((Encoder) engine.newInstance()).encode(text);
      // The lexers need a character after the last letter (a final sigma only comes before a
      // non-letter), so a newline is added and taken off again.
      Object lexer = engine.getConstructor(new Class[] {Reader.class})
        .newInstance(new Object[] {new StringReader(text + "\n")});
      StringBuffer buf = new StringBuffer();
      Object token;
      if (lexer instanceof Lex)
        while ((token = ((Lex) lexer).yylex()) != null) buf.append(token);
      else
        while ((token = ((LexS) lexer).yylex()) != null) buf.append(token);
      int n = buf.length();
      if (n > 0 && buf.charAt(n - 1) == '\n') buf.setLength(n - 1);
      return buf.toString();
    } catch (Throwable e) {
      System.err.println(engine.getName() + ": " + e + " on " + text);
      return text;
    }
  }

  /**
   * Arabic script back to Buckwalter, after the tables of ArabicKeyTypedAction.
   */
  public static class ArabicToBuckwalter implements Encoder {
    public String encode(String text) {
      String alpha = ArabicKeyTypedAction.ALPHA_TABLE, point = ArabicKeyTypedAction.POINT_TABLE;
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        if (c >= 0x0621 && c < 0x0621 + alpha.length() && alpha.charAt(c - 0x0621) != ' ')
          buf.append(alpha.charAt(c - 0x0621));
        else if (c >= 0x064B && c < 0x064B + point.length())
          buf.append(point.charAt(c - 0x064B));
        else if (c == 0x0671) buf.append('{');
        else if (c == 0x0670) buf.append('`');
        else if (c == 0x060C) buf.append(',');
        else if (c == 0x061B) buf.append(';');
        else if (c == 0x061F) buf.append('?');
        else if (c == 0xFDF2) buf.append("Allah");
        else if (c != 0x200C && c != 0x200F) buf.append(c);
      }
      return buf.toString();
    }
  }
}
