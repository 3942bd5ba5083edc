/*
 * Drives the morphology and dictionary windows of the running application against a stub server
 * that serves a copy of the stub dictionary and analyses data. Class setup copies that data into a
 * temporary directory, starts the server there, writes two texts with the same Greek and Arabic
 * sentences, launches the application on both, points "scriptbase" at the server and keeps both
 * panels in static fields. The tests share the server and the panels. Helpers walk the Swing
 * component tree, find buttons by their message text and double-click rendered words. One helper
 * answers option dialogs from a background thread while an action runs on the event thread.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Dictionary and morphology of a word in the text, with their services in stubs/. */
public class DictMorphTest {
  static StubServerProcess server;
  static File dir, morphFile;
  static String base;
  static ArborPanel one, two;

  @BeforeClass public static void start() throws Exception {
    // The commit in the first test writes into morph/analyses.txt of this copy, and the test reads
    // it back from there, so stubs/data itself is never changed.
    dir = Files.createTempDirectory("dictmorph").toFile();
    for (String f : new String[] { "dict/lexica.xml", "morph/analyses.txt" }) {
      // Files.copy does not create missing parent directories, so dict/ and morph/ are made first.
      new File(dir, f).getParentFile().mkdirs();
      Files.copy(new File("stubs/data", f).toPath(), new File(dir, f).toPath());
    }
    server = new StubServerProcess(dir.getPath());
    base = server.base;
    morphFile = new File(System.getProperty("user.home"), "arboreal/morphology/morphology.xml");
    // Any earlier saved morphology is removed, so the own entry and the clean state of the window
    // that reads it back come only from this run.
    morphFile.delete();
    ArborApplication.main(new String[] { write("one"), write("two") });
    // The services are looked up under scriptbase, so it must name the stub server before any word
    // is analysed or looked up.
    TextManager.setProperty("scriptbase", base);
    DictCapabilities.forgetEverything();
    // The dictionary capabilities are reset and the locator hash rebuilt before the panels are
    // fetched by their dm/ locators.
    TextManager.buildLocatorHash();
    one = (ArborPanel) TextManager.get("dm/one");
    two = (ArborPanel) TextManager.get("dm/two");
  }

  @AfterClass public static void stop() { server.process.destroy(); }

  /**
   * The text holds one Greek sentence in Beta Code and one Arabic sentence in transliteration,
   * with locator dm/name. The returned path is passed to main.
   */
  static String write(String name) throws Exception {
    File f = new File(dir, name + ".xml");
    Files.write(f.toPath(), ("<archimedes><info><locator>dm/" + name + "</locator><lang>el</lang></info><text>"
      + "<s lang=\"el\">kai\\ e)/luse to\\n lo/gon ou)de\\n a)/llo.</s><s lang=\"ar\">kataba Alwaladu bi qalamK.</s>"
      + "</text></archimedes>").getBytes(StandardCharsets.UTF_8));
    return f.getPath();
  }

  /**
   * Collects matches depth-first in pre-order, c itself first, so nth indices follow the order of
   * the component tree.
   */
  static <T> List<T> all(Class<T> type, Component c, List<T> into) {
    if (type.isInstance(c)) into.add(type.cast(c));
    if (c instanceof Container)
      for (Component child : ((Container) c).getComponents()) all(type, child, into);
    return into;
  }

  /**
   * Index i counts matches in that pre-order; too few matches ends in IndexOutOfBoundsException.
   */
  static <T> T nth(Class<T> type, Component c, int i) { return all(type, c, new ArrayList<T>()).get(i); }

  /**
   * Compares the localized message of key with the button text, so it works in any message
   * language; an AssertionError naming the key reports a missing button.
   */
  static AbstractButton button(Component c, String key) {
    for (AbstractButton b : all(AbstractButton.class, c, new ArrayList<AbstractButton>()))
      if (TextManager.getMessages().getString(key).equals(b.getText())) return b;
    throw new AssertionError(key);
  }

  /**
   * Blocks until r has run; an exception thrown by r reaches the caller wrapped in
   * InvocationTargetException.
   */
  static void edt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

  /** Runs action on the event thread; every message dialog it opens is answered with value. Returns their texts. */
  static List<String> answering(Object value, Runnable action) throws Exception {
    List<String> said = new ArrayList<>();
    boolean[] done = { false };
    Thread t = new Thread(() -> {
      while (!done[0]) {
        for (Window w : Window.getWindows())
          if (w instanceof JDialog && w.isShowing() && !all(JOptionPane.class, w, new ArrayList<>()).isEmpty()) {
            JOptionPane p = nth(JOptionPane.class, w, 0);
            // A pane whose value is already set has been answered and is closing, so it is skipped
            // and each dialog is recorded once.
            if (p.getValue() != JOptionPane.UNINITIALIZED_VALUE) continue;
            said.add(String.valueOf(p.getMessage()));
            // The action is still blocked on the event thread inside the modal dialog, but the
            // dialog's nested event loop runs this setValue, and that closes it.
            try { SwingUtilities.invokeAndWait(() -> p.setValue(value)); } catch (Exception e) { return; }
          }
        try { Thread.sleep(50); } catch (InterruptedException e) { return; }
      }
    });
    t.start();
    // done is set and the watcher joined even if the action throws, so the returned list is
    // complete and no thread outlives the call.
    try { edt(action); } finally { done[0] = true; t.join(); }
    return said;
  }

  /** Double-clicks a word of the text as the user does; returns the pane's morphology window. */
  static MorphologyTool doubleClick(ArborPanel text, String word) throws Exception {
    ContentRenderPane pane = text.getContent();
    // An empty pane has no view yet, so both sentences are shown first.
    if (pane.getDocument().getLength() == 0)
      text.setView(new TreePath[] { ArborPanel.makePath(text.getQueryTable().query("//s[1]")),
                                    ArborPanel.makePath(text.getQueryTable().query("//s[2]")) });
    int at = -1;
    // Waits up to 100 × 100 ms, about ten seconds, for rendering to finish and the word to appear.
    for (int i = 0; i < 100 && at < 0; i++) {
      Thread.sleep(100);
      if (!pane.isBusy()) at = pane.getDocument().getText(0, pane.getDocument().getLength()).indexOf(word);
    }
    assertTrue(word + " rendered", at >= 0);
    // One character into the word, so the click falls inside it rather than on the boundary before
    // it.
    int pos = at + 1;
    edt(() -> {
      try {
        Rectangle r = pane.modelToView(pos);
        // clickCount 2 at the vertical middle of that character's rectangle, as a user's
        // double-click.
        pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_CLICKED, 0, 0, r.x, r.y + r.height / 2, 2, false));
      } catch (Exception e) { throw new RuntimeException(e); }
    });
    return pane.getMorphology();
  }

  static List<Object> items(JList list) {
    List<Object> l = new ArrayList<>();
    for (int i = 0; i < list.getModel().getSize(); i++) l.add(list.getModel().getElementAt(i));
    return l;
  }

  /** Beta Code as the Greek display shows it. */
  static String g(String beta) { return LanguageManager.getLanguageByID("el").filter(beta); }

  static DictTool dictionary() {
    for (Frame f : Frame.getFrames()) if (f instanceof DictTool && f.isShowing()) return (DictTool) f;
    throw new AssertionError("no dictionary window");
  }

  static String shown(DictTool d) throws Exception {
    JEditorPane p = nth(JEditorPane.class, d, 0);
    return p.getDocument().getText(0, p.getDocument().getLength());
  }

  /** A double-clicked word's analyses; an own entry is added, saved and committed when the text closes, and read back. */
  @Test public void morphologyOfAWordInTheText() throws Exception {
    MorphologyTool m = doubleClick(one, g("e)/luse"));
    assertTrue(m.isShowing());
    JList analyses = nth(JList.class, m, 0);
    assertEquals(1, analyses.getModel().getSize());
    // matches takes a regular expression: the lemma in display form, then the analysis.
    assertTrue(analyses.getModel().getElementAt(0).toString().matches(g("lu/w") + " +verb aor ind act 3rd sg"));
    edt(() -> analyses.setSelectedIndex(0));
    // Selecting the analysis fills the second list with the Beta Code forms of its lemma.
    assertEquals(List.of("lu/w", "lu/ei", "e)/luse", "e)/lusa"), items(nth(JList.class, m, 1)));

    edt(() -> {
      // The second and third text fields in tree order take the lemma and the description of the
      // new entry.
      nth(JTextField.class, m, 1).setText(g("lu/w"));
      nth(JTextField.class, m, 2).setText("own entry");
      button(m, "MorphAdd").doClick();
    });
    assertTrue(m.isDirty() && m.isModified());
    // The trailing "  *" marks an entry that is not yet saved.
    assertTrue(analyses.getModel().getElementAt(1).toString().endsWith("own entry  *"));
    assertEquals(morphFile, m.getMorphSaveFile());

    // Closing the text asks twice, first about saving the morphology and then about committing;
    // both are answered Yes.
    List<String> asked = answering(JOptionPane.YES_OPTION, () -> TextManager.unregister(one));
    assertEquals(List.of(TextManager.getMessages().getString("UnsavedMorphologyWarning"),
                         TextManager.getMessages().getString("QueryCommmitDonatus")), asked);
    assertTrue(new String(Files.readAllBytes(morphFile.toPath()), StandardCharsets.UTF_8)
               .contains("<analysis desc=\"own entry\" form=\"e)/luse\""));
    // Committed line: language, form, lemma and description, separated by tabs.
    assertTrue(Files.readAllLines(new File(dir, "morph/analyses.txt").toPath()).contains("el\te)/luse\tlu/w\town entry"));

    // A window on the second text starts from the saved file and the committed data, with no
    // unsaved changes.
    MorphologyTool back = new MorphologyTool(two);
    assertFalse(back.isDirty() || back.isModified());
    assertEquals(List.of("lu/w", "lu/ei", "e)/luse", "e)/lusa"), back.getFormsForLemma(g("lu/w"), "el"));
    edt(() -> back.showWord(g("e)/luse"), "el"));
    assertEquals(2, nth(JList.class, back, 0).getModel().getSize());   // the committed own entry is shown once
  }

  /** From the morphology window to the dictionary entry; links, the headword box, Arabic, unknown words and languages. */
  @Test public void dictionaryOfAWord() throws Exception {
    MorphologyTool m = doubleClick(two, g("e)/luse"));
    // Selection and button click run in one event-thread task, so the dictionary looks up the
    // selected analysis.
    edt(() -> { nth(JList.class, m, 0).setSelectedIndex(0); button(m, "Dictionary").doClick(); });
    DictTool d = dictionary();
    assertTrue(shown(d).contains(g("lu/w") + ", fut. " + g("lu/sw") + ", aor. " + g("e)/lusa") + ": loose"));

    JEditorPane page = nth(JEditorPane.class, d, 0);
    // href of the first anchor in the entry's HTML.
    String href = (String) ((HTMLDocument) page.getDocument()).getIterator(HTML.Tag.A).getAttributes()
      .getAttribute(HTML.Attribute.HREF);
    assertEquals(base + "dict?name=LSJ&word=lu/sis", href);
    edt(() -> {
      // Activating the link as a click does loads the linked entry in the same window.
      try { page.fireHyperlinkUpdate(new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED, new URL(href))); }
      catch (Exception e) { throw new RuntimeException(e); }
    });
    assertTrue(shown(d).contains("solution"));

    // The headword box: normalized (capital, final sigma), decoded to Beta Code, URL-encoded as ISO-8859-1.
    java.lang.reflect.Field current = DictTool.class.getDeclaredField("currentURL");
    current.setAccessible(true);
    // postActionEvent acts as pressing Enter in the headword box.
    edt(() -> { JTextField box = nth(JTextField.class, d, 0); box.setText("Λόγος"); box.postActionEvent(); });
    assertEquals(base + "dict?name=LSJ&word=lo%2Fgos", current.get(d).toString());
    assertTrue(shown(d).contains("word, speech"));

    MorphologyTool ar = doubleClick(two, LanguageManager.getLanguageByID("ar").filter("kataba"));
    assertEquals(2, nth(JList.class, ar, 0).getModel().getSize());   // kataba and kutub, unvoweled alike
    edt(() -> button(ar, "Dictionary").doClick());
    // The Arabic word is looked up in Lane under ktb.
    assertEquals(base + "dict?name=Lane&word=ktb", current.get(d).toString());
    assertTrue(shown(d).contains("he wrote"));

    MorphologyTool none = doubleClick(two, g("a)/llo"));
    // a)/llo has no analyses, so the Dictionary button has nothing to look up and reports a failed
    // link.
    assertEquals(0, nth(JList.class, none, 0).getModel().getSize());
    assertEquals(List.of(TextManager.getMessages().getString("FailedOpenLink")),
                 answering(JOptionPane.OK_OPTION, () -> button(none, "Dictionary").doClick()));
    // Chinese has no dictionary, so showEntry reports that at once.
    assertEquals(List.of(TextManager.getMessages().getString("NoDictionary")),
                 answering(JOptionPane.OK_OPTION, () -> MorphologyTool.showEntry(two, "zi4", "zh")));
  }

  /** DictFormatter's markup of the served pages: Greek and Arabic through their filters, lists, italics, links; 404. */
  @Test public void dictFormatterMarkup() throws Exception {
    Reader r = new DictFormatter(base + "dict?name=LSJ&word=lu/w").getReader();
    StringBuilder b = new StringBuilder();
    // Reads to end of stream one char at a time.
    for (int c; (c = r.read()) > -1; ) b.append((char) c);
    String html = b.toString();
    assertTrue(html.contains("<b>" + g("lu/w") + "</b>"));
    // The page is passed as the assertion message, so a failure shows the whole markup.
    assertTrue(html, html.contains("<ul><li>of prisoners: " + g("lu/sasqai qu/gatra") + ", Hom. <i>Il.</i> 1.13\n<li>sense II²"));
    // The query's & is escaped as &amp; inside the href attribute.
    assertTrue(html.contains("<a href=\"" + base + "dict?name=LSJ&amp;word=lu/sis\">" + g("lu/sis") + "</a>"));
    assertTrue(html.endsWith("</ul></body></html>"));
    r = new DictFormatter(base + "dict?name=Lane&word=qalam").getReader();
    b.setLength(0);
    for (int c; (c = r.read()) > -1; ) b.append((char) c);
    assertTrue(b.toString(), b.toString().contains("pl. " + LanguageManager.getLanguageByID("ar").filter(">aqolAm")));
    try {
      // A 404 from the server surfaces as FileNotFoundException, as java.net does for a missing
      // HTTP resource.
      new DictFormatter(base + "dict?name=LSJ&word=xyz");
      fail("404 expected");
    } catch (FileNotFoundException e) { }
  }
}
