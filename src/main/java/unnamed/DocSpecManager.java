/*
 * Loads document specs from one or more XML locations into a shared static list, each entry
 * holding a DocSpec built from its &lt;docspec&gt; element's children, then serves a spec per
 * document from a weak cache. parseDocSpecs replaces the list and clears the cache; getEntry
 * parses lazily when nothing is loaded yet and stores its choice. Both are synchronized on the
 * class, so a lookup never sees a half-built list. Spec options named in XML are turned into
 * DocSpec calls, partly by building method names and invoking them by reflection.
 */
package unnamed;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads document specs (docspecs XML, by default arboreal:docspecs.xml) and picks the one for
 * each document: the spec named by an &lt;?arboreal docspec="name"?&gt; instruction, else the
 * first whose &lt;match root|public-id|system-id&gt; fits, else the one marked default="yes",
 * else a plain spec with language attribute "lang". The choice is cached per document.
 */
public class DocSpecManager {

  public static final String DEFAULT_LOCATION = "arboreal:docspecs.xml";

  /** A spec with its name, its source and its &lt;docspec&gt; element (the criteria). */
  private static class Entry {
    String name, source;
    Element criteria;
    DocSpec spec;
  }

  private static List entries;
  /**
   * Keyed weakly by Document, so a cached choice disappears once its document is no longer
   * reachable; parseDocSpecs clears it so choices made against old specs are not reused.
   */
  private static Map cache = new WeakHashMap();
  /**
   * Fallback entry with no criteria and no source; describeDocSpec tests identity against it to
   * decide whether to show a source.
   */
  private static Entry builtin = new Entry();
  /**
   * One shared context to which style() adds a new unnamed style per &lt;style&gt; element.
   */
  private static StyleContext styles = new StyleContext();

  static {
    builtin.name = "default";
    builtin.spec = new DocSpec();
    builtin.spec.setLangAttr("lang");
  }

  public static void parseDocSpecs() {
    parseDocSpecs(TextManager.getProperty("docspecs", null));
  }

  /** Replaces the known specs by those at the given locations (separated by space, ',' or ';'). */
  public static synchronized void parseDocSpecs(String locations) {
    // Null or blank input falls back to the default location.
    if (locations == null || locations.trim().equals("")) locations = DEFAULT_LOCATION;
    entries = new ArrayList();
    cache.clear();
    // For example "a.xml, b.xml;c.xml" gives the three tokens a.xml, b.xml and c.xml, read in that
    // order, which is also the order chooseEntry tries them.
    StringTokenizer st = new StringTokenizer(locations, " \t\n\r,;");
    while (st.hasMoreTokens()) {
      String loc = st.nextToken();
      try {
        NodeList nl = DOMParserWrapper.parseDocument(loc, null)
          .getElementsByTagName("docspec");
        for (int i = 0; i < nl.getLength(); i++) {
          Entry e = new Entry();
          e.criteria = (Element) nl.item(i);
          e.name = e.criteria.getAttribute("name");
          e.source = loc;
          e.spec = buildSpec(e.criteria);
          entries.add(e);
        }
      } catch (Exception e) {
        // A location that cannot be read is reported and skipped; specs from the other locations
        // still load.
        System.err.println("Cannot read docspecs " + loc + ": " + e);
      }
    }
  }

  public static DocSpec getDocSpec(Document doc) {
    return getEntry(doc).spec;
  }

  public static String describeDocSpec(Document doc) {
    Entry e = getEntry(doc);
    // The built-in spec prints as just "default"; a loaded one as e.g. "tei
    // (arboreal:docspecs.xml)".
    return e == builtin ? e.name : e.name + " (" + e.source + ")";
  }

  private static synchronized Entry getEntry(Document doc) {
    Entry e = (Entry) cache.get(doc);
    if (e == null) {
      // entries is null only before the first parse, so this triggers reading the configured
      // locations once.
      if (entries == null) parseDocSpecs();
      cache.put(doc, e = chooseEntry(doc));
    }
    return e;
  }

  private static Entry chooseEntry(Document doc) {
    String named = null;
    for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Appending "" turns a null node value into the text "null", so the matcher never gets null;
      // the loop does not stop early, so the last matching arboreal instruction wins.
      Matcher m = Pattern.compile("docspec=[\"']([^\"']*)").matcher(n.getNodeValue() + "");
      if (n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && n.getNodeName().equals("arboreal")
          && m.find())
        named = m.group(1);
    }
    String root = doc.getDocumentElement().getNodeName();
    DocumentType dt = doc.getDoctype();
    Entry byDefault = builtin;
    for (Iterator i = entries.iterator(); i.hasNext(); ) {
      Entry e = (Entry) i.next();
      // When no instruction named a spec, named is null and this test never succeeds, so selection
      // goes on to the match rules.
      if (e.name.equals(named)) return e;
    }
    for (Iterator i = entries.iterator(); i.hasNext(); ) {
      Entry e = (Entry) i.next();
      NodeList ms = e.criteria.getElementsByTagName("match");
      for (int j = 0; j < ms.getLength(); j++) {
        Element m = (Element) ms.item(j);
        if (m.getAttribute("root").equals(root)
            || (dt != null && m.getAttribute("public-id").equals(dt.getPublicId()))
            || (dt != null && m.getAttribute("system-id").equals(dt.getSystemId())))
          return e;
      }
      // Only the first entry marked default is kept, but any later entry whose match fits still
      // returns first, since matches are checked before the loop ends.
      if (byDefault == builtin && e.criteria.getAttribute("default").equals("yes")) byDefault = e;
    }
    return byDefault;
  }

  /** Fills a DocSpec from the children of a &lt;docspec&gt; element. */
  private static DocSpec buildSpec(Element docspec) {
    DocSpec spec = new DocSpec();
    // Every spec starts with "lang" as its language attribute; a &lt;langspec&gt; child can
    // override it.
    spec.setLangAttr("lang");
    NodeList nl = docspec.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      if (nl.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
      Element e = (Element) nl.item(i);
      String kind = e.getNodeName(), tag = e.getAttribute("tag");
      boolean tree = e.getAttribute("view").equals("tree");
      String of = e.getAttribute("of").equals("parent") ? "Parent" : "Self";
      // Two levels of ignore lists, each turned into a name set by names().
      Map[] after = {names(e, "ignore-after"), names(e, "ignore-after2")};
      Map[] before = {names(e, "ignore-before"), names(e, "ignore-before2")};
      // Each child is handled in its own try, so one faulty option is logged and the remaining
      // ones are still applied.
      try {
        if (kind.equals("langspec")) spec.setLangAttr(e.getAttribute("attr"));
        else if (kind.equals("metadata")) spec.setMetadataParent(e.getAttribute("parent"));
        else if (kind.equals("page-image")) spec.setPageImageTag(tag);
        else if (kind.equals("grapheme-separator-symbol")) spec.setGraphemeSeparatorSymbol(text(e));
        else if (kind.equals("tree-default"))
          spec.setDefaultRenderNodeInTree(e.getAttribute("render"));
        else if (kind.equals("pseudo-element"))
          spec.addPseudoElement(e.getAttribute("name"), e.getAttribute("element"),
                                e.getAttribute("attr"), e.getAttribute("value"));
        else if (kind.equals("queries")) {
          spec.setQAuthor(e.getAttribute("author"));
          spec.setQTitle(e.getAttribute("title"));
          spec.setQLocator(e.getAttribute("locator"));
          spec.setQLang(e.getAttribute("lang"));
        } else if (kind.equals("containers")) {
          // All descendant elements count, at any depth; the element name picks the kind, and any
          // name not listed becomes a plain container.
          NodeList cs = e.getElementsByTagName("*");
          for (int j = 0; j < cs.getLength(); j++) {
            String type = cs.item(j).getNodeName();
            spec.addContainer(text((Element) cs.item(j)),
                              type.equals("subcontainer") ? DocSpec.SUBCONTAINER
                              : type.equals("word-separator") ? DocSpec.WORD_SEPARATOR
                              : type.equals("grapheme-separator") ? DocSpec.GRAPHEME_SEPARATOR
                              : DocSpec.CONTAINER);
          }
        } else if (kind.equals("render") || kind.equals("apply-filter")) {
          // For example &lt;render of="parent" where="after" view="tree"&gt; gives
          // addParentRenderAfterInTree, and &lt;apply-filter&gt; gives addSelfApplyFilter with
          // where ignored. A name with no matching method throws NoSuchMethodException, which the
          // catch below logs.
          String method = "add" + of + (kind.equals("apply-filter") ? "ApplyFilter"
            : e.getAttribute("where").equals("after") ? "RenderAfter" : "RenderBefore")
            + (tree ? "InTree" : "");
          DocSpec.class.getMethod(method, new Class[] {String.class, String.class, Map[].class,
                                                       Map[].class, Map.class})
            .invoke(spec, new Object[] {tag, text(e), after, before, names(e, "ignore-if-parent")});
        } else if (kind.equals("style")) {
          // For example &lt;style kind="extra"&gt; calls addSelfExtraStyle; any other kind value
          // calls the UseStyle variant.
          String method = "add" + of + (e.getAttribute("kind").equals("extra") ? "ExtraStyle"
                                                                                : "UseStyle");
          DocSpec.class.getMethod(method, new Class[] {String.class, Style.class, Map[].class,
                                                       Map[].class, Map.class})
            .invoke(spec, new Object[] {tag, style(e), after, before,
                                        names(e, "ignore-if-parent")});
        } else if (kind.equals("prefix") || kind.equals("suffix")) {
          // Prefix and suffix always use the Self variant; the of attribute plays no part here.
          String method = "addSelf" + (kind.equals("prefix") ? "Prefix" : "Suffix")
            + (tree ? "InTree" : "");
          DocSpec.class.getMethod(method, new Class[] {String.class, String.class, String.class,
                                                       String.class})
            .invoke(spec, new Object[] {tag, e.getAttribute("attr"), e.getAttribute("value"),
                                        text(e)});
        }
      } catch (Exception ex) {
        System.err.println("docspec " + docspec.getAttribute("name") + ", <" + kind + ">: " + ex);
      }
    }
    return spec;
  }

  /** The element names listed (space-separated) in an attribute, as a map to TRUE. */
  private static Map names(Element e, String attr) {
    // For example "p div" yields {p=TRUE, div=TRUE}; an absent attribute yields an empty map.
    Map map = new HashMap();
    StringTokenizer st = new StringTokenizer(e.getAttribute(attr));
    while (st.hasMoreTokens()) map.put(st.nextToken(), Boolean.TRUE);
    return map;
  }

  private static String text(Element e) {
    StringBuffer buf = new StringBuffer();
    // Only direct text children are joined; text inside nested elements and CDATA sections is left
    // out.
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.TEXT_NODE) buf.append(n.getNodeValue());
    return buf.toString();
  }

  /**
   * A style from the attributes bold, italic, underline, superscript (yes/no), size, family,
   * color and background (#rrggbb).
   */
  private static Style style(Element e) {
    // Added with no name and no parent, so each call creates a separate style that inherits
    // nothing.
    Style s = styles.addStyle(null, null);
    // The flag is set only when the attribute is present: "yes" sets it true, any other value sets
    // it false.
    if (e.hasAttribute("bold")) StyleConstants.setBold(s, e.getAttribute("bold").equals("yes"));
    if (e.hasAttribute("italic"))
      StyleConstants.setItalic(s, e.getAttribute("italic").equals("yes"));
    if (e.hasAttribute("underline"))
      StyleConstants.setUnderline(s, e.getAttribute("underline").equals("yes"));
    if (e.hasAttribute("superscript"))
      StyleConstants.setSuperscript(s, e.getAttribute("superscript").equals("yes"));
    // A non-numeric size throws NumberFormatException, which buildSpec catches and logs for this
    // element.
    if (!e.getAttribute("size").equals(""))
      StyleConstants.setFontSize(s, Integer.parseInt(e.getAttribute("size")));
    if (!e.getAttribute("family").equals(""))
      StyleConstants.setFontFamily(s, e.getAttribute("family"));
    // Color.decode reads forms such as "#ff0000"; an unparsable value throws and is logged by
    // buildSpec like the size case.
    if (!e.getAttribute("color").equals(""))
      StyleConstants.setForeground(s, Color.decode(e.getAttribute("color")));
    if (!e.getAttribute("background").equals(""))
      StyleConstants.setBackground(s, Color.decode(e.getAttribute("background")));
    return s;
  }
}
