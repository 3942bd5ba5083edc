package unnamed;

import java.awt.ComponentOrientation;
import java.util.ArrayList;
import java.util.List;

import org.apache.oro.text.regex.Perl5Compiler;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A language as a langspec describes it: identifier, aliases, word delimiters and the display
 * filters (views) that turn its stored encoding into other scripts. View -1 shows the stored text.
 */
public class Language {

  private String id, fullName, encodingName;
  private List aliases = new ArrayList();
  private String startDelims, endDelims, strictStartDelims, strictEndDelims;
  private PluggableFilter[] filters = new PluggableFilter[0];
  private boolean[] rtl = new boolean[0];
  private boolean canonicalRTL;
  private int defaultView = -1;

  /**
   * A plain language with the encoding name and delimiters of another, for ids no langspec
   * names; with no template, the built-in fallback.
   */
  Language(String id, Language template) {
    this.id = id;
    fullName = id;
    encodingName = template == null ? "Plain text" : template.encodingName;
    startDelims = strictStartDelims = template == null ? " \t\n\r" : template.startDelims;
    endDelims = strictEndDelims = template == null ? " \t\n\r.,;:!?()[]{}\"" : template.endDelims;
  }

  /** Reads a &lt;language&gt; element of a langspec. */
  Language(Element e, Language template) {
    this(e.getAttribute("id").toLowerCase(), template);
    if (!e.getAttribute("name").equals("")) fullName = e.getAttribute("name");
    if (!e.getAttribute("encoding").equals("")) encodingName = e.getAttribute("encoding");
    if (!e.getAttribute("default-view").equals(""))
      defaultView = Integer.parseInt(e.getAttribute("default-view"));
    canonicalRTL = e.getAttribute("orientation").equals("rtl");
    NodeList nl = e.getElementsByTagName("alias");
    for (int i = 0; i < nl.getLength(); i++)
      aliases.add(nl.item(i).getFirstChild().getNodeValue().trim().toLowerCase());
    nl = e.getElementsByTagName("delimiters");
    if (nl.getLength() > 0) {
      Element d = (Element) nl.item(0);
      startDelims = strictStartDelims = d.getAttribute("start");
      endDelims = strictEndDelims = d.getAttribute("end");
      if (d.hasAttribute("strict-start")) strictStartDelims = d.getAttribute("strict-start");
      if (d.hasAttribute("strict-end")) strictEndDelims = d.getAttribute("strict-end");
    }
    nl = e.getElementsByTagName("filter");
    List list = new ArrayList();
    rtl = new boolean[nl.getLength()];
    for (int i = 0; i < nl.getLength(); i++) {
      Element f = (Element) nl.item(i);
      try {
        list.add(new PluggableFilter(f.getAttribute("description"), f.getAttribute("encode"),
                                     f.getAttribute("decode")));
        rtl[list.size() - 1] = f.getAttribute("orientation").equals("rtl");
      } catch (ClassNotFoundException ex) {
        System.err.println("Language " + id + ": no such filter class " + ex.getMessage());
      }
    }
    filters = (PluggableFilter[]) list.toArray(new PluggableFilter[list.size()]);
  }

  public String getIdentifier() { return id; }

  public List getAliases() { return aliases; }

  public String getFullName() { return fullName; }

  public String getCanonicalEncodingName() { return encodingName; }

  public PluggableFilter[] getDisplayFilters() { return filters; }

  public int getDefaultView() { return defaultView; }

  /** The view chosen in the display dialog, kept in the setting display.&lt;id&gt;. */
  public int getCurrentView() {
    if (filters.length == 0) return -1;
    return TextManager.getProperty("display." + id, defaultView);
  }

  public void setCurrentView(int view) {
    TextManager.setProperty("display." + id, view);
  }

  public PluggableFilter getCurrentFilter() {
    int view = getCurrentView();
    return (view < 0 || view >= filters.length) ? null : filters[view];
  }

  /** Stored text in the current view; text a filter refuses comes back unchanged. */
  public String filter(String text) {
    PluggableFilter pf = getCurrentFilter();
    return pf == null ? text : pf.encode(text);
  }

  /**
   * A slash-delimited Perl5 pattern that finds the word whole, between delimiters or at the ends
   * of the text. With normalize the word first goes through this language's orthographic rules,
   * as the searched text does.
   */
  public String matchWord(String word, boolean normalize) {
    if (normalize) word = new OrthographicRules(id).normalize(word);
    return "/(^|" + charClass(strictStartDelims + strictEndDelims) + ")"
      + Perl5Compiler.quotemeta(word) + "(" + charClass(strictEndDelims) + "|$)/";
  }

  /** A Perl5 character class of the given characters. */
  static String charClass(String chars) {
    StringBuffer buf = new StringBuffer("[");
    for (int i = 0; i < chars.length(); i++) {
      char c = chars.charAt(i);
      if (c < 0x20) buf.append("\\x" + Integer.toHexString(0x100 + c).substring(1));
      else if ("\\]^-[/".indexOf(c) > -1) buf.append("\\" + c);
      else buf.append(c);
    }
    return buf.append("]").toString();
  }

  /** Characters that may stand before a word; strict gives the langspec's strict-start set. */
  public String getStartDelims(boolean strict) { return strict ? strictStartDelims : startDelims; }

  /** Characters that end a word; strict gives the langspec's strict-end set. */
  public String getEndDelims(boolean strict) { return strict ? strictEndDelims : endDelims; }

  /** Right to left only while the current view shows a right-to-left script. */
  public ComponentOrientation getOrientation() {
    int view = getCurrentView();
    boolean r = (view < 0 || view >= rtl.length) ? canonicalRTL : rtl[view];
    return r ? ComponentOrientation.RIGHT_TO_LEFT : ComponentOrientation.LEFT_TO_RIGHT;
  }

  public String toString() { return fullName + " (" + id + ")"; }
}
