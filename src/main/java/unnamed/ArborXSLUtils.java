package unnamed;

import org.apache.oro.text.perl.Perl5Util;

public class ArborXSLUtils {
  private Perl5Util perlRE = new Perl5Util();
  
  /** Unicode ideographic character ranges */
  final static String IDEOGRAPHIC
    = "\u3300-\u33ff"+    // Ideographic symbols
    "\u3400-\u4dbf"+      // CJK extension A
    "\u4e00-\u9fff"+      // Main CJK
    "\uf900-\ufaff";      // CJK compatibility

  /**
   * Puts zero width spaces between an ideograph and a neighbouring Latin letter or ideograph. For
   * example, "a" followed by an ideograph becomes "a", U+200B, then the ideograph.
   */
  public String zwsp(String src) {
    // Remove current ZWSPs
    src = perlRE.substitute("s/\u200B//g",src);
    // Add new ones in proper places
    String character = "[A-Za-z"+IDEOGRAPHIC+"]";
    String regex1 = "s/("+character+")(["+IDEOGRAPHIC+"])/$1\u200B$2/g";
    String regex2 = "s/(["+IDEOGRAPHIC+"])("+character+")/$1\u200B$2/g";
    // Each match consumes both characters, so a single pass only
    // separates every other pair; run both passes twice.
    src = perlRE.substitute(regex1,src);
    src = perlRE.substitute(regex2,src);
    src = perlRE.substitute(regex1,src);
    src = perlRE.substitute(regex2,src);
    return src;
  }
}
