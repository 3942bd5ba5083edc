package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The word tokens of a highlight search as the content pane rendered them: where each lies in the
 * pane's document, its text, its normalized form, its language and the DOM node it came from.
 * Highlights can then be repainted and hits mapped without tokenizing again. Tokens are added in
 * document order.
 */
public class WordTokenTable {

  public static class Token {
    public int start, end;
    public String text, norm, lang;
    public Node node;
  }

  private List tokens = new ArrayList();

  public WordTokenTable() { }

  public void add(int start, int end, String text, String norm, String lang, Node node) {
    Token t = new Token();
    t.start = start; t.end = end; t.text = text; t.norm = norm; t.lang = lang; t.node = node;
    tokens.add(t);
  }

  public int size() { return tokens.size(); }

  public Token get(int i) { return (Token) tokens.get(i); }

  /** The token covering a document offset, or null. */
  public Token getTokenAt(int offset) {
    int lo = 0, hi = tokens.size() - 1;
    while (lo <= hi) {
      int mid = (lo + hi) / 2;
      Token t = get(mid);
      if (offset < t.start) hi = mid - 1;
      else if (offset >= t.end) lo = mid + 1;
      else return t;
    }
    return null;
  }

  /** The tokens whose normalized form is norm. */
  public List getTokensMatching(String norm) {
    List out = new ArrayList();
    for (Iterator i = tokens.iterator(); i.hasNext(); ) {
      Token t = (Token) i.next();
      if (t.norm.equals(norm)) out.add(t);
    }
    return out;
  }

  public void clear() { tokens.clear(); }
}
