package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The word tokens of a highlight search as the content pane rendered them: where each lies in the
 * pane's document, its text, its normalized form, its language and the DOM node it came from.
 * Tokens are added in document order.
 */
public class WordTokenTable {

  public static class Token {
    public int start, end;
    public String text, norm, lang;
    public Node node;
  }

  private List tokens = new ArrayList();

  public void add(int start, int end, String text, String norm, String lang, Node node) {
    Token t = new Token();
    t.start = start; t.end = end; t.text = text; t.norm = norm; t.lang = lang; t.node = node;
    tokens.add(t);
  }

  public void clear() { tokens.clear(); }
}
