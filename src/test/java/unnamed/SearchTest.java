/*
 * Drives the find dialog end to end, as a user fills it in, against one TEI text and a local HTTP
 * stub server. Class setup starts the server on a copy of the morphology analyses, writes TEXT
 * under the home directory, opens it in the application and points scriptbase at the server, so
 * every test shares one panel and its search tool. Each test opens the dialog through find, which
 * fills the option pane on the event thread and presses OK, then waits in settle before reading
 * highlights, the lead node or a message. Message dialogs must be closed through message(),
 * because dialog() returns the first showing option pane it finds.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Highlighter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Node;

/**
 * The find dialog of the main window as a user fills it in: text (normalized, accentless Greek,
 * lemmatized), element and attribute searches, the next hit, the results window, the messages.
 */
public class SearchTest {
  /**
   * The three l lines hold the Greek the searches count on: two forms of the stem in the first, a
   * capitalized one in the second and two in the third. The English p holds the only name element,
   * and the type attributes are verse on one l and person on that name.
   */
  static final String TEXT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TEI.2><teiHeader><fileDesc>"
    + "<titleStmt><title>Test</title></titleStmt><publicationStmt><idno>search.test</idno>"
    + "</publicationStmt></fileDesc></teiHeader>\n<text lang=\"greek\"><body><div1>\n"
    + "<l>e)n a)rxh=| h)=n o( lo/gos, kai\\ o( lo/gos h)=n pro\\s to\\n qeo/n</l>\n"
    + "<l type=\"verse\">*lo/gou de\\ xa/rin e)/luse to\\n *qeo\\n</l>\n"
    + "<l>lo/gon lo/gou ou)k e)/xei</l>\n"
    + "<p lang=\"en\">A note on the <name type=\"person\">Logos</name>.</p>\n</div1></body></text></TEI.2>\n";

  static StubServerProcess server;
  /**
   * Found by the idno value search.test in TEXT's header.
   */
  static ArborPanel panel;

  @BeforeClass
  public static void start() throws Exception {
    // The server reads and appends to morph/analyses.txt under its data directory, so it gets a
    // copy in a temporary directory rather than the file under stubs/data.
    File data = Files.createTempDirectory("search").toFile();
    new File(data, "morph").mkdirs();
    Files.copy(new File("stubs/data/morph/analyses.txt").toPath(), new File(data, "morph/analyses.txt").toPath());
    server = new StubServerProcess(data.getPath());
    String base = server.base;
    File f = new File(System.getProperty("user.home"), "search/logos.xml");
    f.getParentFile().mkdirs();
    FileWriter w = new FileWriter(f);
    w.write(TEXT);
    w.close();
    ArborApplication.main(new String[] { f.getPath() });
    // Service requests such as the lemma lookup go to scriptbase, here the stub server's base URL.
    TextManager.setProperty("scriptbase", base);
    panel = TextManager.getArborPanel("search.test");
  }

  /**
   * The process also has a shutdown hook from StubServerProcess, so it ends even if this is not
   * reached.
   */
  @AfterClass public static void stop() { server.process.destroy(); }

  /**
   * Expected strings pass through the same el language filter as the text typed into the find
   * field.
   */
  static String greek(String beta) {
    return LanguageManager.getLanguageByID("el").filter(beta);
  }

  /** The option pane of the dialog now showing. */
  static JOptionPane dialog() throws Exception {
    // Polls for up to about ten seconds (100 tries, 100 ms apart) for a showing JDialog whose
    // first content component is a JOptionPane.
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing()
            && ((JDialog)w).getContentPane().getComponent(0) instanceof JOptionPane)
          return (JOptionPane)((JDialog)w).getContentPane().getComponent(0);
      Thread.sleep(100);
    }
    throw new AssertionError("no dialog");
  }

  /** Waits until the event thread and the panes are done. */
  static void settle() throws Exception {
    // The sleep lets the opener post its work; each invokeAndWait then drains what is queued on
    // the event thread up to that point.
    Thread.sleep(300);
    SwingUtilities.invokeAndWait(() -> { });
    // Waits up to five seconds more while the content pane reports itself busy, then drains the
    // event queue once again.
    for (int i = 0; i < 100 && panel.getContent().isBusy(); i++)
      Thread.sleep(50);
    Thread.sleep(200);
    SwingUtilities.invokeAndWait(() -> { });
  }

  /**
   * Visits children only, recursing through every container, so the top-level container itself is
   * never added.
   */
  static void buttons(Container c, List out) {
    for (Component k : c.getComponents()) {
      if (k instanceof AbstractButton) out.add(k);
      if (k instanceof Container) buttons((Container)k, out);
    }
  }

  /**
   * Edit → Find… with the search type and the options (message keys) ticked in this order, all
   * others cleared, and text in the find field; then OK.
   */
  static void find(String type, String text, String... options) throws Exception {
    find(() -> panel.getSearchTool().findDialog(), type, text, options);
  }

  /** The same, with the dialog opened by open. */
  static void find(Runnable open, String type, String text, String... options) throws Exception {
    // invokeLater keeps the test thread free while the opener shows the dialog; dialog() then
    // polls for it from here.
    SwingUtilities.invokeLater(open);
    JOptionPane pane = dialog();
    SwingUtilities.invokeAndWait(() -> {
      List all = new ArrayList();
      for (Object o : (Object[])pane.getMessage()) {
        if (o instanceof QChooser) ((QChooser)o).getTextComponent().setText(text);
        else if (o instanceof Container) buttons((Container)o, all);
        // A JCheckBox placed directly in the message is itself the button, and buttons() would
        // only have looked at its children.
        if (o instanceof JCheckBox) all.add(o);
      }
      // The four option keys come first and are cleared (i ≤ 3); the type and the asked options
      // follow and are ticked. A repeated key wins the second time: with options SearchOrthOption,
      // that key is cleared at index 0 and ticked again at index 5. Buttons are matched by their
      // localized labels.
      List keys = new ArrayList(Arrays.asList("SearchOrthOption", "SearchLemmaOption",
                                              "SearchRegexOption", "SearchFrameOption", type));
      keys.addAll(Arrays.asList(options));
      for (int i = 0; i < keys.size(); i++)
        for (Object b : all)
          if (((AbstractButton)b).getText().equals(TextManager.getMessages().getString((String)keys.get(i))))
            ((AbstractButton)b).setSelected(i > 3);
      // Setting the value closes the option pane's dialog as OK does.
      pane.setValue(JOptionPane.OK_OPTION);
    });
    settle();
  }

  /** The text of the message dialog now showing, which is then closed. */
  static String message() throws Exception {
    JOptionPane pane = dialog();
    SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
    settle();
    // Only plain-text messages work here, because of the cast to String.
    return (String)pane.getMessage();
  }

  static List highlighted(ContentRenderPane c) throws Exception {
    List l = new ArrayList();
    // Trimmed text under each highlight, in the highlighter's order.
    for (Highlighter.Highlight h : c.getHighlighter().getHighlights())
      l.add(c.getText(h.getStartOffset(), h.getEndOffset() - h.getStartOffset()).trim());
    return l;
  }

  static Node hit() {
    // The node the search tool last showed is the end of the panel's lead path.
    return (Node)panel.getLeadPath().getLastPathComponent();
  }

  /**
   * The first frame that was not open before the search; then waits up to five seconds for its
   * content to stop being busy.
   */
  static ContentFrame newFrame(List before) throws Exception {
    List after = new ArrayList(Arrays.asList(Frame.getFrames()));
    after.removeAll(before);
    ContentFrame cf = (ContentFrame)after.get(0);
    for (int i = 0; i < 100 && cf.getContent().isBusy(); i++)
      Thread.sleep(50);
    return cf;
  }

  // An accentless search steps through its hits with Find Next, highlighted where they are shown
  @Test
  public void findAndFindNextShowTheHitsHighlighted() throws Exception {
    // An accentless search on logo matches the accented forms. The first hit is the first l, whose
    // two forms are highlighted as lo/go, the part that matched.
    find("Text", greek("logo"), "SearchOrthOption");
    String logo = greek("lo/go"), l2 = greek("*lo/go");
    assertEquals(greek("e)n a)rxh=| h)=n o( lo/gos, kai\\ o( lo/gos h)=n pro\\s to\\n qeo/n"),
                 panel.getContent().getText().replaceAll("<[^>]*>", "").trim());
    assertEquals(Arrays.asList(logo, logo), highlighted(panel.getContent()));
    // Each entry is one Find Next: the second l gives the capitalized form, and the third gives
    // two highlights, split on the comma.
    String[] next = { l2, logo + "," + logo };
    for (String s : next) {
      SwingUtilities.invokeLater(() -> panel.getSearchTool().displayNextHit());
      settle();
      assertEquals("l", hit().getNodeName());
      assertEquals(Arrays.asList(s.split(",")), highlighted(panel.getContent()));
    }
    // A third Find Next past the last hit brings up the NoMoreHitsError message.
    SwingUtilities.invokeLater(() -> panel.getSearchTool().displayNextHit());
    assertEquals(TextManager.getMessages().getString("NoMoreHitsError"), message());
  }

  // A lemma's forms from the morphology service, each highlighted, in a results window
  @Test
  public void lemmaSearchListsItsHitsInAResultsWindow() throws Exception {
    // Frames taken before the search, so newFrame can single out the results window.
    List before = new ArrayList(Arrays.asList(Frame.getFrames()));
    find("Text", greek("lo/gos"), "SearchLemmaOption", "SearchFrameOption");
    ContentFrame cf = newFrame(before);
    // Three l elements hold forms of the lemma, so the title counts three hits. Across them, five
    // forms are highlighted.
    assertTrue(cf.getTitle(), cf.getTitle().contains("(3 "));
    assertEquals(Arrays.asList(greek("lo/gos"), greek("lo/gos"), greek("*lo/gou"), greek("lo/gon"),
                               greek("lo/gou")), highlighted(cf.getContent()));
  }

  @Test
  public void elementAndAttributeSearch() throws Exception {
    // The name element is shown in its p container, which becomes the lead node.
    find("Elements", "name");
    assertEquals("p", hit().getNodeName());   // shown in its container
    find("Attribute", "type=verse");
    assertEquals("verse", ((org.w3c.dom.Element)hit()).getAttribute("type"));
    List before = new ArrayList(Arrays.asList(Frame.getFrames()));
    // The regex matches type=verse on an l and type=person on the name, which gives two hits.
    find("Attribute", "type=^(verse|person)$", "SearchRegexOption", "SearchFrameOption");
    assertTrue(newFrame(before).getTitle().contains("(2 "));
    // A string with no = is not an attribute pair.
    find("Attribute", "type");
    assertEquals(TextManager.getMessages().getString("InvalidAttrPair"), message());
  }

  @Test
  public void emptyFindStringFindsNothing() throws Exception {
    // An empty find string gives the NoHitsError message rather than a hit.
    find("Text", "", "SearchOrthOption");
    assertEquals(TextManager.getMessages().getString("NoHitsError"), message());
    // Find Next with no search pending opens the dialog; its first hit stays shown
    find(() -> panel.getSearchTool().displayNextHit(), "Text", greek("logo"), "SearchOrthOption");
    assertEquals(Arrays.asList(greek("lo/go"), greek("lo/go")), highlighted(panel.getContent()));
  }
}
