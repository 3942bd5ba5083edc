package unnamed;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Normalizes text to the form in which search, word ids and headwords compare it. A rule set is
 * a language id, resolved through the language aliases, plus an optional suffix: "el" lowercases,
 * makes every sigma medial and every grave an acute (in Unicode Greek and in Beta Code, where
 * '\' becomes '/', the capital mark '*' goes and a breathing or accent before a capital's letter
 * goes after it); "el_atonic" also drops all accents, breathings,
 * diaeresis and iota subscript of Unicode Greek; "ar" drops the Arabic vowel marks, tatweel and
 * direction marks and reads every alef as bare alef, keeping case; any other set only lowercases. Each
 * character is normalized on its own, so the offset table maps every output character back to
 * the input character it came from (a capital's moved letter and marks to the stretch they fill).
 */
public class OrthographicRules {

  /** Per rule set, the normalized form of each character seen so far. */
  private static Map cache = new HashMap();

  /** A Beta Code capital whose breathing and accent stand before its letter (*)a for a)). */
  private static final Pattern CAPITAL_MARKS = Pattern.compile("\\*([()/\\\\=]+)([a-zA-Z])");

  private String ruleSet;
  private Map forms;
  private int[] offsetTable;

  public OrthographicRules(String ruleSetId) {
    int p = ruleSetId.indexOf('_');
    String base = LanguageManager.getLanguageByID(p > -1 ? ruleSetId.substring(0, p) : ruleSetId)
      .getIdentifier();
    ruleSet = base + (p > -1 && base.equals("el") ? ruleSetId.substring(p) : "");
    synchronized (cache) {
      forms = (Map) cache.get(ruleSet);
      if (forms == null) cache.put(ruleSet, forms = new HashMap());
    }
  }

  public String normalize(String text) {
    int[] offsets = new int[text.length()];
    for (int i = 0; i < offsets.length; i++) offsets[i] = i;
    return normalize(text, offsets);
  }

  /** offsets[i] is the original index of text's char i; getOffsetTable gives it for the result. */
  public String normalize(String text, int[] offsets) {
    StringBuffer buf = new StringBuffer();
    int[] table = new int[text.length() * 2];
    // The marks go after the letter; the length stays, so the offsets keep their places.
    if (ruleSet.startsWith("el")) text = CAPITAL_MARKS.matcher(text).replaceAll("*$2$1");
    for (int i = 0; i < text.length(); i++) {
      String s = normalize(text.charAt(i));
      if (buf.length() + s.length() > table.length) {
        int[] t = new int[table.length * 2 + s.length()];
        System.arraycopy(table, 0, t, 0, buf.length());
        table = t;
      }
      for (int j = 0; j < s.length(); j++) table[buf.length() + j] = offsets[i];
      buf.append(s);
    }
    offsetTable = new int[buf.length()];
    System.arraycopy(table, 0, offsetTable, 0, offsetTable.length);
    return buf.toString();
  }

  public int[] getOffsetTable() {
    return offsetTable;
  }

  private String normalize(char c) {
    Character key = new Character(c);
    String s;
    synchronized (forms) {
      s = (String) forms.get(key);
    }
    if (s != null) return s;
    // Arabic keeps its case: Buckwalter letters differ by it (s and S, h and H).
    s = String.valueOf(ruleSet.equals("ar") ? c : Character.toLowerCase(c));
    if (ruleSet.startsWith("el")) {
      if (c == '\\') s = "/";
      else if (c == '*') s = "";
      else if (c == '\u03C2') s = "\u03C3";
      else if (c > 0x7F) {
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        if (ruleSet.equals("el_atonic")) s = s.replaceAll("[\u0300-\u036F]", "");
        else s = Normalizer.normalize(s.replaceAll("[\u0300\u0340\u0341]", "\u0301"),
                                      Normalizer.Form.NFC);
      }
    } else if (ruleSet.equals("ar")) {
      if ((c >= 0x064B && c <= 0x0652) || c == 0x0670 || c == 0x0640 || c == 0x200C || c == 0x200F)
        s = "";
      else if (c == 0x0622 || c == 0x0623 || c == 0x0625 || c == 0x0671) s = "\u0627";
    }
    synchronized (forms) {
      forms.put(key, s);
    }
    return s;
  }
}
