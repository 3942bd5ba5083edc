/*
 * Exercises the language layer through JUnit. Lexers read from a StringReader until yylex returns
 * null, and each display filter, looked up by language id and view index, runs encode and then
 * decode. The Swing dialogs for display options and Hanzi choice are opened off the test thread,
 * then driven by finding their components and clicking OK on the event thread. Other tests run
 * Foliate in a child JVM, check normalization and its offset table, check which document spec
 * DocSpecManager picks, and build a lemma regex from a morphology file written into the config
 * directory. Tests that change shared state, a language's view or that file, restore it before
 * returning.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.ComponentOrientation;
import java.awt.Container;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.oro.text.perl.Perl5Util;
import org.junit.Test;
import org.w3c.dom.Document;

public class LanguageTest {

  /** The lexers as GreekTest and ArabicTest drive them, and the refused input. */
  @Test
  public void lexersOfTheTestWindows() throws Exception {
    // The romanized input is read one Character at a time until yylex returns null at end of
    // input, and the expected string is its converted form including the newline.
    GreekLex greek = new GreekLex(new StringReader("mh=nin a)/eide\n"));
    StringBuffer buf = new StringBuffer();
    for (Character c; (c = greek.yylex()) != null; ) buf.append(c);
    assertEquals("\u03bc\u1fc6\u03bd\u03b9\u03bd \u1f04\u03b5\u03b9\u03b4\u03b5\n", buf.toString());
    ArabicLex arabic = new ArabicLex(new StringReader("ktb\n"));
    buf = new StringBuffer();
    for (String s; (s = arabic.yylex()) != null; ) buf.append(s);
    assertEquals("\u0643\u062a\u0628\n", buf.toString());
    // One token can yield several characters: the caret-i input becomes a single three-character
    // string, and the voweled Arabic lexer returns the same string for it.
    assertEquals("\u0305\u064a\u200c", new ArabicLex(new StringReader("^i ")).yylex());
    assertEquals("\u0305\u064a\u200c", new ArabicVoweledLex(new StringReader("^i ")).yylex());
    // The loop only drains the lexer; the test passes only if a LexException is thrown whose
    // message mentions circumflex, and otherwise fail is reached.
    try {
      for (greek = new GreekLex(new StringReader("e=\n")); greek.yylex() != null; );
      fail("circumflex on epsilon accepted");
    } catch (LexException e) {
      assertTrue(e.getMessage(), e.getMessage().indexOf("circumflex") > -1);
    }
  }

  /** One HTML page per chapter, each word in a span whose id holds its normalized form. */
  @Test
  public void foliateWritesChapters() throws Exception {
    // Input, output and the child's user.home all live in this fresh temporary directory, so the
    // child process starts without earlier settings.
    File dir = Files.createTempDirectory("foliate").toFile();
    File in = new File(dir, "text.xml");
    // The internal DTD declares s/@id as an ID. The second chapter has one arrow to note n1, one
    // arrow to the id none that exists nowhere, and escaped markup characters.
    Files.write(in.toPath(), ("<!DOCTYPE archimedes [<!ATTLIST s id ID #IMPLIED>]>"
      + "<archimedes><info><lang>la</lang></info><text><chap><p><s id='s1'>"
      + "Dixit <foreign lang='grc'>Qea\\ a)/eide</foreign> et</s></p></chap>"
      + "<chap><p><s id='s2'>Vale <arrow.to.target n='n1'/><arrow.to.target n='none'/>a&amp;&lt;b&gt;.</s></p>"
      + "<p type='margin' id='m1'><s id='n1'>Nota</s></p></chap></text></archimedes>").getBytes("UTF-8"));
    // Foliate runs in a separate JVM on the current classpath with the input file, an output
    // prefix and a langspec resource; the chapters are then read back as the prefix plus -ch1.html
    // and -ch2.html.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
      "-Duser.home=" + dir, "-cp", System.getProperty("java.class.path"), "unnamed.Foliate",
      in.getPath(), dir + "/out", "arboreal:langspec.xml").inheritIO().start();
    // A nonzero exit code fails the test before any output is read.
    assertEquals(0, p.waitFor());
    String ch1 = new String(Files.readAllBytes(new File(dir, "out-ch1.html").toPath()), "UTF-8");
    // A word id is w, the word's index within its sentence, a dot and its normalized form, so Qea\
    // is the second word, w1, and its trailing backslash shows as a slash in the id.
    assertTrue(ch1, ch1.indexOf("<span id=\"s1\"><span id=\"w0.dixit\">Dixit</span> "
                                + "<span id=\"w1.qea/\">Qea\\</span> ") > -1);
    String ch2 = new String(Files.readAllBytes(new File(dir, "out-ch2.html").toPath()), "UTF-8");
    // the marginal note where its arrow stands; an arrow to no note left out; markup characters escaped
    assertTrue(ch2, ch2.indexOf("<span id=\"w0.vale\">Vale</span> <img src=\"up_arrow.gif\" onClick=\"show('m1', "
      + "this)\"><p id=\"m1\"><span id=\"n1\" class=\"marginal\"><span id=\"w1.nota\">Nota</span></span></p>\n"
      + "<span id=\"w2.a&amp;&lt;b&gt;\">a&amp;&lt;b&gt;</span>.") > -1);
  }

  /** Every view turns a stored word into its display form and back. */
  @Test
  public void filtersEncodeAndDecode() {
    // Each row holds the language id, the display filter index, the stored word, the expected
    // display form, and what decode gives back for that form. The last column differs from the
    // stored word where the round trip loses or reorders marks: Arabic view 0 shows kataba without
    // vowels and decodes to ktb.
    String[][] cases = {
      {"el", "0", "qea/", "\u03b8\u03b5\u1f71", "qea/"},
      {"el", "0", "*i/ w)|", "\u1fdb \u1fa0", "*/i w)|"},
      {"ar", "0", "kataba", "\u0643\u062a\u0628", "ktb"},
      {"ar", "1", "kataba", "\u0643\u064e\u062a\u064e\u0628\u064e", "kataba"},
      {"ar", "2", "Hasan", "\u1e25asan", "Hasan"},
      {"zh", "0", "\u51b7\u4fd7", "leng\u00b3su\u00b2", "\u51b7\u4fd7"}};
    for (int i = 0; i < cases.length; i++) {
      String[] c = cases[i];
      PluggableFilter f =
        LanguageManager.getLanguageByID(c[0]).getDisplayFilters()[Integer.parseInt(c[1])];
      // The filter's description serves as the assertion message, so a failing row names its
      // filter.
      String shown = f.encode(c[2]);
      assertEquals(f.getDescription(), c[3], shown);
      assertEquals(f.getDescription(), c[4], f.decode(shown));
    }
  }

  /** The display dialog switches a language's view, keeps it as display.<id> and flips RTL. */
  @Test
  public void displayDialogSwitchesView() throws Exception {
    // The Arabic language must start in view 0, right to left; the dialog is opened with
    // invokeLater so the test thread stays free to find it by its localized title.
    final DisplayFilter df = new DisplayFilter();
    Language ar = LanguageManager.getLanguageByID("ara");
    assertEquals(0, ar.getCurrentView());
    assertEquals(ComponentOrientation.RIGHT_TO_LEFT, ar.getOrientation());
    SwingUtilities.invokeLater(new Runnable() { public void run() { df.displayOptions(null); } });
    final JDialog d = ApplicationTest.dialog(TextManager.getMessages().getString("DisplayOptions"));
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      // The combo box holding a Romanization item is set to index 3. After OK the stored view is
      // 2, so here the combo index and the view number differ by one.
      find(d.getContentPane(), "Romanization").setSelectedIndex(3);
      clickOK(d);
    } });
    // The view is kept under display.ar even though the language was looked up as ara, and view 2
    // renders Hasan with a dotted h and turns the orientation left to right.
    assertEquals("2", TextManager.getProperty("display.ar", null));
    assertEquals("\u1e25asan", ar.filter("Hasan"));
    assertEquals(ComponentOrientation.LEFT_TO_RIGHT, ar.getOrientation());
    // Restores view 0 on the shared language object so later tests see the default view.
    ar.setCurrentView(0);
  }

  /** The Hanzi choice confirmed with no row picked gives the first candidate. */
  @Test(timeout = 60000)
  public void hanziChoiceWithoutARowGivesTheFirst() throws Exception {
    // decode on a Chinese form opens the Hanzi dialog and waits for it, so it runs on its own
    // thread and hands its result back through this one-element array.
    final String[] got = new String[1];
    Thread t = new Thread(() ->
      got[0] = LanguageManager.getLanguageByID("zh").getDisplayFilters()[0].decode("a1!"));
    t.start();
    final JDialog d = ApplicationTest.dialog("Hanzi");
    // OK is clicked with no row chosen; after join the result is the first candidate followed by
    // the unchanged exclamation mark.
    SwingUtilities.invokeAndWait(() -> clickOK(d));
    t.join();
    assertEquals("\u9515!", got[0]);
  }

  /**
   * Clicks each button labelled OK anywhere in the content pane; callers run it on the event
   * thread, as Swing components require.
   */
  private static void clickOK(JDialog d) {
    for (Object b : all(d.getContentPane(), AbstractButton.class))
      if ("OK".equals(((AbstractButton) b).getText())) ((AbstractButton) b).doClick();
  }

  /**
   * Returns the first combo box, in depth-first order, that has an item equal to the given string,
   * or null when none does.
   */
  private static JComboBox find(Container c, String item) {
    for (Object o : all(c, JComboBox.class)) {
      JComboBox box = (JComboBox) o;
      for (int i = 0; i < box.getItemCount(); i++)
        if (item.equals(box.getItemAt(i))) return box;
    }
    return null;
  }

  /**
   * Collects components of the given type depth first, and keeps searching inside a match that is
   * itself a Container, so nested matches are included too.
   */
  private static List all(Container c, Class type) {
    List list = new java.util.ArrayList();
    for (java.awt.Component child : c.getComponents()) {
      if (type.isInstance(child)) list.add(child);
      if (child instanceof Container) list.addAll(all((Container) child, type));
    }
    return list;
  }

  /**
   * Search forms: accents and breathings count unless the _atonic rules drop them; a filtered
   * text's offsets are filled again.
   */
  @Test
  public void orthographicRules() throws Exception {
    // In el, normalizing folds case and treats the two accent forms tested here alike, yet keeps
    // accents, so the accented word differs from the bare one; grc_atonic drops accents,
    // lowercases, and turns final sigma into medial sigma.
    OrthographicRules el = new OrthographicRules("el");
    assertEquals(el.normalize("\u03b8\u03b5\u03ac"), el.normalize("\u0398\u03b5\u1f70"));
    assertEquals("\u03bb\u03bf\u03b3\u03bf\u03c3",
                 new OrthographicRules("grc_atonic").normalize("\u039b\u1f79\u03b3\u03bf\u03c2"));
    assertFalse(el.normalize("\u03b8\u03b5\u03ac").equals("\u03b8\u03b5\u03b1"));
    // Romanized input is normalized too: the leading asterisk is dropped, the grave becomes an
    // acute, and *)AXILH=OS comes out lowercase with the breathing after the vowel.
    assertEquals("qea/", el.normalize("*qea\\"));
    assertEquals("a)xilh=os", el.normalize("*)AXILH=OS"));
    // The offset table belongs to the last normalize call: for the nine output characters of
    // a)xilh=os it holds 1 through 9, so the dropped asterisk at 0 has no entry.
    assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9}, el.getOffsetTable());
    assertEquals("a|b", new OrthographicRules("el_atonic").normalize("a|b"));
    // When an offset array is passed in, the table is built from its entries: for *QEA the
    // asterisk's entry 4 is dropped and 5, 6, 7 remain for qea.
    assertEquals("qea", el.normalize("*QEA", new int[] {4, 5, 6, 7}));
    assertArrayEquals(new int[] {5, 6, 7}, el.getOffsetTable());
    // After filterText the Amalgamation's table holds one entry per filtered character, 0 through
    // 4 for the five letters the romanized word yields.
    Document d = parse("<p>a)/eide</p>");
    Amalgamation a =
      new Amalgamation(d.getDocumentElement(), DocSpecManager.getDocSpec(d), "el", true);
    a.getOffsetTable();
    a.filterText();
    assertArrayEquals(new int[] {0, 1, 2, 3, 4}, a.getOffsetTable());
  }

  /** A document gets the spec its instruction names or of its root element, else the plain one. */
  @Test
  public void docSpecChoice() throws Exception {
    // parseDocSpecs is called with null before any lookup. An archimedes root picks the archimedes
    // spec, an arboreal instruction naming tei overrides the root, and an unknown root gets the
    // default spec, the same object on each call.
    DocSpecManager.parseDocSpecs(null);
    Document arch = parse("<archimedes/>");
    assertEquals("archimedes (arboreal:docspecs.xml)", DocSpecManager.describeDocSpec(arch));
    assertEquals("/archimedes/info/lang/text()", DocSpecManager.getDocSpec(arch).getQLang());
    assertEquals("tei (arboreal:docspecs.xml)",
                 DocSpecManager.describeDocSpec(parse("<?arboreal docspec='tei'?><archimedes/>")));
    Document other = parse("<termlist/>");
    assertEquals("default", DocSpecManager.describeDocSpec(other));
    assertSame(DocSpecManager.getDocSpec(other), DocSpecManager.getDocSpec(other));
  }

  /**
   * Writes the string to a temporary file deleted at JVM exit and parses it by file URI.
   */
  private static Document parse(String xml) throws Exception {
    File f = File.createTempFile("doc", ".xml");
    f.deleteOnExit();
    Files.write(f.toPath(), xml.getBytes("UTF-8"));
    return DOMParserWrapper.parseDocument(f.toURI().toString(), null);
  }

  /** A lemma becomes the forms the morphology knows, in the current view, as whole words. */
  @Test
  public void lemmaRegex() throws Exception {
    // The morphology file is placed in the config directory's morphology folder for the lookup
    // below and deleted in the finally block.
    File file = new File(TextManager.getConfigDir(), "morphology/morphology.xml");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), ("<morphology><lemma form='lo/gos' lang='el'>"
      + "<analysis form='lo/gou' desc='gen'/><analysis form='lo/gon' desc='acc'/>"
      + "</lemma></morphology>").getBytes("UTF-8"));
    // A dynamic proxy implements ContentOwner: getScriptBase returns the URL of a directory that
    // does not exist, and every other method returns null.
    ContentOwner owner = (ContentOwner) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class[] {ContentOwner.class}, (proxy, m, args) ->
        m.getName().equals("getScriptBase") ? new File("/nonexistent/").toURI().toURL() : null);
    try {
      Language el = LanguageManager.getLanguageByID("el");
      // The lemma is given in Greek letters. The regex must match its known forms as whole words
      // in the filtered view, so lo/gou before a period matches and the longer word lo/gona does
      // not.
      String regex = LemmatizedSearchCompiler.getRegex("\u03bb\u03cc\u03b3\u03bf\u03c2", el,
                                                       new MorphologyTool(owner));
      Perl5Util re = new Perl5Util();
      // Perl5Util takes the pattern in Perl match syntax, between slashes.
      assertTrue(regex, re.match("/" + regex + "/", el.filter("tou= lo/gou.")));
      assertFalse(regex, re.match("/" + regex + "/", el.filter("lo/gona")));
    } finally {
      file.delete();
    }
  }
}
