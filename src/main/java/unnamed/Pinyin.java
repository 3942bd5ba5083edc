package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Converter for hanzi to toned pinyin, the first reading of each character. The readings come
 * from resource pinyin.txt (the kMandarin readings of Unihan): line i holds the readings of
 * U+3401 + i, '/'-separated, with tone digits 1 to 5 and ü written v; an empty line means none.
 */
public class Pinyin implements Encoder {

  /** Readings of U+3401 + i with superscript tones (hao³/hao⁴), for Hanzi too; null if none. */
  public static String[] table;

  public Pinyin() { }

  private static synchronized void loadTable() {
    if (table != null) return;
    List lines = new ArrayList();
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader
        (Pinyin.class.getResourceAsStream("pinyin.txt"), "US-ASCII"));
      String line;
      while ((line = in.readLine()) != null)
        lines.add(line.length() == 0 ? null : line.replace('1', '\u00B9').replace('2', '\u00B2')
                  .replace('3', '\u00B3').replace('4', '\u2074').replace('5', '\u2075'));
      in.close();
    } catch (IOException e) {
      System.err.println("Cannot read pinyin.txt: " + e);
    }
    table = (String[]) lines.toArray(new String[lines.size()]);
  }

  public String encode(String text) {
    loadTable();
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      String py = (c >= 0x3401 && c < 0x3401 + table.length) ? table[c - 0x3401] : null;
      if (py == null) buf.append(c);
      else buf.append(py.indexOf('/') > -1 ? py.substring(0, py.indexOf('/')) : py);
    }
    return buf.toString();
  }
}
