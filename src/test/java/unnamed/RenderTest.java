package unnamed;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.Highlighter;
import javax.swing.text.StyleConstants;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The content pane as the main window drives it: the rendered text of the selection, find hits
 * and term instances highlighted on it, a new window from it.
 */
public class RenderTest {
  static final String TEXT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TEI.2><teiHeader><fileDesc>"
    + "<titleStmt><title>Menin</title><author>Homer</author></titleStmt><publicationStmt>"
    + "<idno>render.test</idno></publicationStmt></fileDesc></teiHeader><text lang=\"en\"><body>"
    + "<head>Iliad, book one</head><p id=\"p1\">The poem begins: <foreign lang=\"greek\">"
    + "mh=nin a)/eide</foreign> &amp; so on.</p><p>Second paragraph<lb/>with a line break.</p>"
    + "<p lang=\"greek\">ou)lome/nhn, h(\\ muri/' *)axaioi=s a)/lge' e)/qhke</p></body></text></TEI.2>\n";

  static ArborPanel panel;
  static Document doc;

  @BeforeClass
  public static void start() throws Exception {
    File dir = new File(System.getProperty("user.home"), "render");
    dir.mkdirs();
    File f = new File(dir, "iliad.xml");
    FileWriter w = new FileWriter(f);
    w.write(TEXT);
    w.close();
    ArborApplication.main(new String[] { f.getPath() });
    panel = TextManager.getArborPanel("render.test");
    doc = panel.getDocument();
  }

  static Node node(String tag, int i) {
    return doc.getElementsByTagName(tag).item(i);
  }

  static String greek(String beta) {
    return LanguageManager.getLanguageByID("el").filter(beta);
  }

  /** runs r on the event thread and waits until the panes it started have shown their text */
  static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
    for (int i = 0; i < 100 && panel.getContent().isBusy(); i++)
      Thread.sleep(50);
    Thread.sleep(100);
    SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
  }

  static void show(final Node n) throws Exception {
    onEdt(new Runnable() { public void run() {
      panel.setView(new TreePath[] { ArborPanel.makePath(n) });
    } });
  }

  static List highlighted(ContentRenderPane c, Class painter) throws Exception {
    List l = new ArrayList();
    Highlighter.Highlight[] hs = c.getHighlighter().getHighlights();
    for (int i = 0; i < hs.length; i++)
      if (painter.isInstance(hs[i].getPainter()))
        l.add(c.getText(hs[i].getStartOffset(), hs[i].getEndOffset() - hs[i].getStartOffset()));
    return l;
  }

  // The selected nodes in Greek through the docspec, with and without tags, in any size
  @Test
  public void selectionRendersWithTagsOnAndOff() throws Exception {
    panel.getContent().setShowTags(true);
    show(node("text", 0));
    ContentRenderPane c = panel.getContent();
    String t = c.getText();
    String p3 = greek("ou)lome/nhn, h(\\ muri/' *)axaioi=s a)/lge' e)/qhke");
    assertTrue(t, t.startsWith("<text lang=\"en\"><body><head>Iliad, book one</head>\n\n<p id=\"p1\">"));
    assertTrue(t, t.contains("<p lang=\"greek\">" + p3 + "</p>\n\n</body></text>"));
    AttributeSet tag = c.getStyledDocument().getCharacterElement(t.indexOf("<p lang")).getAttributes();
    assertEquals(java.awt.Color.gray, StyleConstants.getForeground(tag));

    onEdt(new Runnable() { public void run() { panel.toggleShowTags(); } });
    t = c.getText();
    assertEquals("Iliad, book one\n\nThe poem begins: " + greek("mh=nin a)/eide") + " & so on.\n\n"
                 + "Second paragraph \nwith a line break.\n\n" + p3 + "\n\n", t);
    assertTrue(StyleConstants.isBold(c.getStyledDocument().getCharacterElement(0).getAttributes()));

    // the subtree selected as well renders each node once; a larger font renders again
    onEdt(new Runnable() { public void run() { panel.selectSubtree(); panel.setFontSize(20); } });
    assertEquals(t, c.getText());
    assertEquals(20, StyleConstants.getFontSize(
      c.getStyledDocument().getCharacterElement(t.indexOf("Second")).getAttributes()));
    onEdt(new Runnable() { public void run() { panel.setFontSize(12); } });

    // a parent's filter applies to the text of its children, in the pane and in the tree
    Map[] none = { new HashMap(), new HashMap() };
    DocSpec spec = new DocSpec();
    spec.addParentApplyFilter("p", "s/a/b/", none, none, new HashMap());
    spec.addParentApplyFilterInTree("p", "s/a/c/", none, none, new HashMap());
    assertEquals(Arrays.asList("s/a/b/"), spec.getFiltersForTextInElement("hi", "p", "", "", "", "", null));
    assertEquals(Arrays.asList("s/a/c/"), spec.getFiltersForTextInElementInTree("hi", "p", "", "", "", "", null));
  }

  // Hits are highlighted through the normalized text's offsets, also across nodes
  @Test
  public void findHitsAreHighlightedWhereTheyAreRendered() throws Exception {
    final ContentRenderPane c = panel.getContent();
    final TreePath[] body = { ArborPanel.makePath(node("body", 0)) };
    // accentless Greek: the query normalized as SearchTool does it
    final String q = new OrthographicRules("el_atonic").normalize(greek("*)axaioi=s"));
    onEdt(new Runnable() { public void run() {
      panel.renderContent(c, body, new HighlightState(q, true, true, false, "el"));
    } });
    assertEquals(Arrays.asList(greek("*)axaioi=s")), highlighted(c, Highlighter.HighlightPainter.class));

    // a regex over the line break: one range in each text node
    onEdt(new Runnable() { public void run() {
      panel.renderContent(c, body, new HighlightState("par\\w+ w", false, false, true, "en"));
    } });
    assertEquals(Arrays.asList("paragraph", "w"), highlighted(c, Highlighter.HighlightPainter.class));

    // a node selected with its ancestor is searched once, within the ancestor
    final TreePath[] nested = { body[0], ArborPanel.makePath(node("p", 1).getFirstChild()) };
    onEdt(new Runnable() { public void run() {
      panel.renderContent(c, nested, new HighlightState("par\\w+", false, false, true, "en"));
    } });
    assertEquals(Arrays.asList("paragraph"), highlighted(c, Highlighter.HighlightPainter.class));
  }

  // A term instance is boxed in its list's colour, and takes a new colour when it is set
  @Test
  public void termInstancesAreBoxedInTheirListsColour() throws Exception {
    panel.getContent().setShowTags(false);
    show(node("body", 0));
    ContentRenderPane c = panel.getContent();
    TermTool tool = new TermTool(3);
    TermManager.addInstanceForNode(node("foreign", 0), "render.test", doc.createElement("instance"), tool);
    onEdt(new Runnable() { public void run() { TermManager.updateContentIfNeeded(); } });
    assertEquals(Arrays.asList(greek("mh=nin a)/eide")), highlighted(c, BoxHighlightPainter.class));

    TextManager.setProperty("colors.term3", "#00ff00");
    onEdt(new Runnable() { public void run() { panel.repaintHighlights(); } });
    Highlighter.Highlight h = c.getHighlighter().getHighlights()[0];
    assertEquals(java.awt.Color.green, ((BoxHighlightPainter)h.getPainter()).color);
    TermManager.rebuildInstanceMap();
  }

  // A new window from the selection shows the same text; links find their nodes again
  @Test
  public void newWindowAndLinksOfTheSelection() throws Exception {
    show(node("p", 0));
    List before = new ArrayList(Arrays.asList(Frame.getFrames()));
    onEdt(new Runnable() { public void run() { panel.makeNewPathWindow(); } });
    Thread.sleep(300);
    List after = new ArrayList(Arrays.asList(Frame.getFrames()));
    after.removeAll(before);
    ContentFrame cf = (ContentFrame)after.get(0);
    assertEquals(panel.getContent().getText(), cf.getContent().getText());

    Node t = node("foreign", 0).getFirstChild();
    String link = ArborPanel.getLinksForPaths(panel, new TreePath[] { ArborPanel.makePath(t) });
    String href = link.substring(link.indexOf('"') + 1, link.lastIndexOf('"'));
    assertSame(t, new XLink(href).getNode());
  }
}
