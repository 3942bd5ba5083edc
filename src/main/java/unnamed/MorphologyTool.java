package unnamed;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The morphology window of a content pane: the analyses (lemma and description) of the word
 * chosen in the text, from the morphology service (scriptbase + "morph") and the user's own
 * entries. The entries are kept as
 * &lt;morphology&gt;&lt;lemma form lang&gt;&lt;analysis form desc [new="yes"]/&gt;&lt;/lemma&gt;&lt;/morphology&gt;,
 * the same markup the service answers in, is sent on commit and is saved under morphology/ in the
 * config dir. Forms and lemmas are canonical (Beta Code, Buckwalter), made from what the user sees
 * as DictTool makes its headwords.
 */
public class MorphologyTool extends ArborFrame {
  private static DictTool dictTool;

  private ContentOwner owner;
  private Document morph;
  private File saveFile;
  private boolean dirty;
  private String lang, form;
  private List shown = new ArrayList();   // analysis elements in the list, server's and own
  private JTextField formField, lemmaField, descField;
  private JList analyses, forms;
  private GenericListCellRenderer formRenderer;

  public MorphologyTool(ContentOwner owner) {
    super(TextManager.getMessages().getString("Morphology"));
    this.owner = owner;
    ResourceBundle messages = TextManager.getMessages();
    String dir = TextManager.getConfigDir();
    if (dir != null) saveFile = new File(new File(dir, CommonGUI.DIR_MORPH), "morphology.xml");
    try {
      if (saveFile != null && saveFile.exists())
        morph = DOMParserWrapper.parseDocument(saveFile.toURI().toString(), TextManager.getArborAgent());
    } catch (Exception e) {
      CommonGUI.errorDialog("FailedGenericParse", new Object[] {e.getMessage()});
    }
    if (morph == null) {
      morph = new DocumentImpl();
      morph.appendChild(morph.createElement("morphology"));
    }

    Font font = new Font(TextManager.getProperty("fontname", "SansSerif"), Font.PLAIN,
                         TextManager.getProperty("fontsize", 12));
    formField = new JTextField(12);
    lemmaField = new JTextField(12);
    descField = new JTextField(16);
    formField.setFont(font);
    lemmaField.setFont(font);
    KeyboardHandler.registerCaretListeners(formField);
    KeyboardHandler.registerCaretListeners(lemmaField);
    formField.addActionListener(ae -> showWord(formField.getText(), lang));
    JButton dict = new JButton(messages.getString("Dictionary"));
    dict.addActionListener(ae -> {
      int i = analyses.getSelectedIndex();
      showEntry(this.owner, i < 0 ? form : lemmaOf((Element) shown.get(i)), lang);
    });
    JPanel north = new JPanel();
    north.add(new JLabel(messages.getString("MorphForm")));
    north.add(formField);
    north.add(dict);

    analyses = new JList();
    analyses.setFont(font);
    analyses.addListSelectionListener(e -> {
      int i = analyses.getSelectedIndex();
      if (e.getValueIsAdjusting() || i < 0) return;
      Element a = (Element) shown.get(i);
      lemmaField.setText(LanguageManager.getLanguageByID(lang).filter(lemmaOf(a)));
      descField.setText(a.getAttribute("desc"));
      forms.setListData(formsOf(lemmaOf(a), lang).toArray());
    });
    forms = new JList();
    forms.setCellRenderer(formRenderer = new GenericListCellRenderer(font));
    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(analyses),
                                      new JScrollPane(forms));
    split.setResizeWeight(0.6);

    JButton add = new JButton(messages.getString("MorphAdd"));
    add.addActionListener(ae -> edit(null));
    JButton change = new JButton(messages.getString("MorphChange"));
    change.addActionListener(ae -> {
      int i = analyses.getSelectedIndex();
      edit(i < 0 ? null : (Element) shown.get(i));
    });
    JPanel south = new JPanel(new GridLayout(2, 1));
    JPanel fields = new JPanel(), buttons = new JPanel();
    fields.add(new JLabel(messages.getString("MorphLemma")));
    fields.add(lemmaField);
    fields.add(new JLabel(messages.getString("MorphDesc")));
    fields.add(descField);
    buttons.add(add);
    buttons.add(change);
    south.add(fields);
    south.add(buttons);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(north, BorderLayout.NORTH);
    getContentPane().add(split, BorderLayout.CENTER);
    getContentPane().add(south, BorderLayout.SOUTH);
    setSize(560, 400);
    setLocation(250, 120);
    // Closing only hides the window; TextManager asks to save and commit when the text closes.
    setDefaultCloseOperation(HIDE_ON_CLOSE);
  }

  /** The canonical form of a word as the user sees it: normalized, then decoded (as DictTool). */
  static String canonical(String word, String lang) {
    word = new OrthographicRules(lang).normalize(word);
    PluggableFilter f = LanguageManager.getLanguageByID(lang).getCurrentFilter();
    return f == null ? word : f.decode(word);
  }

  static String encode(String s) {
    try {
      return CompatURLEncoder.encode(s, "iso-8859-1");
    } catch (UnsupportedEncodingException uee) {
      return s;
    }
  }

  /**
   * Shows a word's dictionary entry: the service's capabilities are asked once, then the
   * dictionary window shows the entry of the language's default lexicon. key is canonical.
   */
  static void showEntry(ContentOwner owner, String key, String lang) {
    if (!DictCapabilities.areKnown()) DictCapabilities.queryCapabilities(owner);
    if (!DictCapabilities.areKnown()) return;   // NoDictionary was shown
    if (!DictCapabilities.supportsLanguage(lang)) {
      CommonGUI.errorDialog("NoDictionary", null);
      return;
    }
    String lex = DictCapabilities.getDefaultForLanguage(lang);
    if (lex == null) lex = (String) DictCapabilities.getChoicesForLanguage(lang).values().iterator().next();
    if (dictTool == null) dictTool = new DictTool(TextManager.getMessages());
    dictTool.initForLanguage(lang, owner.getArborPanel().getPerlRE());
    try {
      dictTool.showURL(new URL(owner.getScriptBase() + DocSpec.GET_DICT + "?name=" + encode(lex)
                               + "&word=" + encode(key)));
    } catch (MalformedURLException mue) {
      System.err.println(mue);
    }
  }

  /** Shows the analyses of a word of the text (as displayed) in the given language. */
  public void showWord(String word, String lang) {
    this.lang = lang;
    form = canonical(word, this.lang);
    formField.setText(word);
    lemmaField.setText("");
    descField.setText("");
    formRenderer.setLanguage(this.lang);
    shown.clear();
    List own = new ArrayList();
    addAll(own, morph.getElementsByTagName("analysis"), this.lang, form);
    Document d = ask("lang=" + encode(this.lang) + "&form=" + encode(form));
    if (d != null) addAll(shown, d.getElementsByTagName("analysis"), this.lang, null);
    // An own entry that the service has too (committed) stands in for the service's.
    for (Iterator i = shown.iterator(); i.hasNext();) {
      Element a = (Element) i.next();
      for (Iterator j = own.iterator(); j.hasNext();) {
        Element o = (Element) j.next();
        if (lemmaOf(o).equals(lemmaOf(a)) && o.getAttribute("desc").equals(a.getAttribute("desc"))) {
          i.remove();
          break;
        }
      }
    }
    shown.addAll(own);
    Language l = LanguageManager.getLanguageByID(this.lang);
    List items = new ArrayList();
    for (Iterator i = shown.iterator(); i.hasNext();) {
      Element a = (Element) i.next();
      items.add(l.filter(lemmaOf(a)) + "   " + a.getAttribute("desc")
                + ("yes".equals(a.getAttribute("new")) ? "  *" : ""));
    }
    analyses.setListData(items.toArray());
    forms.setListData(new Object[0]);
    setVisible(true);
  }

  /** The forms (canonical) of a lemma as typed in the display encoding; for lemmatized search. */
  public List getFormsForLemma(String lemma, String lang) {
    return formsOf(canonical(lemma, lang), lang);
  }

  private List formsOf(String lemma, String lang) {
    List out = new ArrayList(), as = new ArrayList();
    Document d = ask("lang=" + encode(lang) + "&lemma=" + encode(lemma));
    if (d != null) addAll(as, d.getElementsByTagName("analysis"), lang, null);
    addAll(as, morph.getElementsByTagName("analysis"), lang, null);
    for (Iterator i = as.iterator(); i.hasNext();) {
      Element a = (Element) i.next();
      String f = a.getAttribute("form");
      // The service chose its analyses by the lemma; own entries are chosen here.
      if ((a.getOwnerDocument() != morph || lemmaOf(a).equals(lemma)) && !out.contains(f)) out.add(f);
    }
    return out;
  }

  /** Adds the analyses of a language (and of a form, unless null) to a list. */
  private static void addAll(List to, NodeList as, String lang, String form) {
    for (int i = 0; i < as.getLength(); ++i) {
      Element a = (Element) as.item(i);
      if (((Element) a.getParentNode()).getAttribute("lang").equals(lang)
          && (form == null || form.equals(a.getAttribute("form"))))
        to.add(a);
    }
  }

  private static String lemmaOf(Element analysis) {
    return ((Element) analysis.getParentNode()).getAttribute("form");
  }

  /** The morphology service's answer to a query, or null. */
  private Document ask(String query) {
    try {
      return DOMParserWrapper.parseDocument(owner.getScriptBase() + "morph?" + query,
                                            TextManager.getArborAgent());
    } catch (Exception e) {
      System.err.println("morph?" + query + ": " + e);
      return null;
    }
  }

  /** Adds an entry for the current form from the fields, replacing the given own entry. */
  private void edit(Element old) {
    if (form == null || lemmaField.getText().trim().equals("")) return;
    if (old != null && old.getOwnerDocument() == morph) {
      Element l = (Element) old.getParentNode();
      l.removeChild(old);
      if (l.getElementsByTagName("analysis").getLength() == 0) l.getParentNode().removeChild(l);
    }
    String lemma = canonical(lemmaField.getText().trim(), lang);
    Element l = null;
    NodeList ls = morph.getElementsByTagName("lemma");
    for (int i = 0; i < ls.getLength(); ++i) {
      Element e = (Element) ls.item(i);
      if (e.getAttribute("form").equals(lemma) && e.getAttribute("lang").equals(lang)) l = e;
    }
    if (l == null) {
      l = morph.createElement("lemma");
      l.setAttribute("form", lemma);
      l.setAttribute("lang", lang);
      morph.getDocumentElement().appendChild(l);
    }
    Element a = morph.createElement("analysis");
    a.setAttribute("form", form);
    a.setAttribute("desc", descField.getText().trim());
    a.setAttribute("new", "yes");
    l.appendChild(a);
    dirty = true;
    showWord(formField.getText(), lang);
  }

  /** Unsaved local changes. */
  public boolean isDirty() {
    return dirty;
  }

  /** Entries not yet sent to the morphology service. */
  public boolean isModified() {
    return newEntries().size() > 0;
  }

  private List newEntries() {
    List l = new ArrayList();
    NodeList as = morph.getElementsByTagName("analysis");
    for (int i = 0; i < as.getLength(); ++i)
      if ("yes".equals(((Element) as.item(i)).getAttribute("new"))) l.add(as.item(i));
    return l;
  }

  /** Sends the new entries to the morphology service, as a form field "entries" of XML. */
  public void addEntriesToDonatus() {
    Document d = new DocumentImpl();
    d.appendChild(d.createElement("morphology"));
    List as = newEntries();
    for (int i = 0; i < as.size(); ++i) {
      Element a = (Element) as.get(i), l = (Element) a.getParentNode();
      Element nl = (Element) d.importNode(l, false);
      nl.appendChild(d.importNode(a, false));
      d.getDocumentElement().appendChild(nl);
    }
    try {
      StringWriter sw = new StringWriter();
      new Serializer(null).serialize(d, sw, 0, false);
      HttpURLConnection c = (HttpURLConnection) new URL(owner.getScriptBase() + "morph").openConnection();
      c.setDoOutput(true);
      c.setRequestMethod("POST");
      c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      Writer w = new OutputStreamWriter(c.getOutputStream(), "iso-8859-1");
      w.write("entries=" + encode(sw.toString()));
      w.close();
      if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new IOException(c.getResponseCode() + " " + c.getResponseMessage());
      for (int i = 0; i < as.size(); ++i) ((Element) as.get(i)).removeAttribute("new");
      // Saved just before (TextManager asks to save first): the file then drops the marks too.
      if (!dirty && saveFile != null && saveFile.exists()) serialize(morph, saveFile);
    } catch (IOException ioe) {
      CommonGUI.errorDialog("FailedCommitMorphology", new Object[] {ioe.getMessage()});
    }
  }

  /** The file the entries were loaded from or are saved to: morphology/morphology.xml in the config dir. */
  public File getMorphSaveFile() {
    return saveFile;
  }

  /** All own entries. */
  public Document buildCompleteMorphDOM() {
    return morph;
  }

  public void serialize(Document doc, File file) {
    try {
      file.getAbsoluteFile().getParentFile().mkdirs();
      new Serializer(null).serialize(doc, file);
      saveFile = file;
      dirty = false;
    } catch (IOException ioe) {
      CommonGUI.errorDialog("FailedSaveMorphology", new Object[] {ioe.getMessage()});
    }
  }
}
