package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The registry of languages. On first use it installs the fallback language and the languages of
 * the bundled langspec (arboreal:langspec.xml); parse adds or replaces languages from another.
 * An id no langspec names gets a plain language of its own, so a language is never null.
 */
public class LanguageManager {

  private static List languages;
  private static Map byID = new HashMap(); // identifiers and aliases -> Language
  private static Map unknown = new HashMap();
  private static Language fallback;

  private static synchronized void init() {
    if (languages != null) return;
    languages = new ArrayList();
    installDefaultLanguage();
    parse("arboreal:langspec.xml");
  }

  public static Language getLanguageByID(String id) {
    init();
    id = DocSpec.resolveLang(id == null ? "" : id);
    Language l = (Language) byID.get(id);
    if (l != null) return l;
    synchronized (unknown) {
      l = (Language) unknown.get(id);
      if (l == null) unknown.put(id, l = new Language(id, fallback));
    }
    return l;
  }

  public static Language getLanguageByIndex(int index) {
    init();
    return (Language) languages.get(index);
  }

  public static int getIndexForID(String id) {
    init();
    return languages.indexOf(byID.get(DocSpec.resolveLang(id)));
  }

  public static List getLanguages() {
    init();
    return languages;
  }

  public static String[] getLanguageNames() {
    init();
    String[] names = new String[languages.size()];
    for (int i = 0; i < names.length; i++)
      names[i] = ((Language) languages.get(i)).getFullName();
    return names;
  }

  /** The plain language whose delimiters unknown ids get; a langspec may redefine "default". */
  public static synchronized void installDefaultLanguage() {
    init();
    if (fallback == null) fallback = new Language("default", null);
  }

  /**
   * Reads a langspec (file, URL or arboreal: resource): &lt;languages&gt; of &lt;language id name
   * encoding default-view orientation&gt; with &lt;alias&gt;, &lt;delimiters start end
   * [strict-start strict-end]&gt; and &lt;filter description encode decode orientation&gt;.
   * Errors are printed and the languages already known stay.
   */
  public static synchronized void parse(String langspec) {
    init();
    NodeList nl;
    try {
      nl = DOMParserWrapper.parseDocument(langspec, TextManager.getArborAgent())
        .getElementsByTagName("language");
    } catch (Exception e) {
      System.err.println("Cannot read langspec " + langspec + ": " + e);
      return;
    }
    for (int i = 0; i < nl.getLength(); i++) {
      Language l = new Language((Element) nl.item(i), fallback);
      if (l.getIdentifier().equals("default")) {
        fallback = l;
        unknown.clear();
        continue;
      }
      Language old = (Language) byID.get(l.getIdentifier());
      if (old != null) languages.set(languages.indexOf(old), l);
      else languages.add(l);
      byID.values().removeAll(Collections.singleton(old));
      byID.put(l.getIdentifier(), l);
      for (Iterator it = l.getAliases().iterator(); it.hasNext(); )
        byID.put(it.next(), l);
    }
    TextManager.setLanguageDefaults();
  }
}
