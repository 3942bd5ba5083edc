/*
 * Builds a small corpus under user.home/links: a Latin master text, an English parallel text, a
 * line mapping, a mapping with a dangling link, and a catalog that joins them. It then starts the
 * application on the master once for the whole class and drives its panel from the test thread.
 * The helpers run work on the event thread and wait for renders by sleeping and flushing the
 * queue, poll panes until they are no longer busy, and find nodes by XPointer under the first
 * div1. All tests share the one panel, so tests that open frames or parallel texts close them
 * again.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parallel texts, links and link edits, as the program joins them: a master text with a catalog
 * that names its parallel text and their mapping.
 */
public class LinksTest {
  /**
   * Prefix of every XPointer in these texts; its xpointer( is left open so callers append a child
   * step and the closing parenthesis.
   */
  static final String P = "xpointer(/TEI.2[1]/text[1]/body[1]/div1[1]";

  static String tei(String id, String lang, String body) {
    return "<?xml version=\"1.0\"?>\n<TEI.2 xmlns:xlink=\"http://www.w3.org/1999/xlink\"><teiHeader>"
      + "<fileDesc><titleStmt><title>" + id + "</title><author>A</author></titleStmt>"
      + "<publicationStmt><idno>" + id + "</idno></publicationStmt></fileDesc></teiHeader>\n"
      + "<text lang=\"" + lang + "\"><body><div1>\n" + body + "</div1></body></text></TEI.2>\n";
  }

  static String match(int master, int... slaves) {
    String s = "<match><link xlink:href=\"master#" + P + "/l[" + master + "])\"/>";
    for (int i : slaves)
      s += "<link xlink:href=\"slave#" + P + "/l[" + i + "])\"/>";
    return s + "</match>\n";
  }

  static String matching(String matches) {
    return "<?xml version=\"1.0\"?>\n<matching xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n"
      + matches + "</matching>\n";
  }

  static File dir;
  static ArborPanel panel;

  @BeforeClass
  public static void start() throws Exception {
    // Catalog locations such as texts/master.xml are given relative to this directory, which also
    // holds the catalog.
    dir = new File(System.getProperty("user.home"), "links");
    write("texts/master.xml", tei("master", "la",
      "<l>Arma virumque cano</l>\n<l>Italiam fato profugus</l>\n<l>litora multum ille</l>\n"
      + "<p>Vide <ref xlink:href=\"slave#" + P + "/l[2])\">versionem</ref>.</p>\n"));
    write("texts/slave.xml", tei("slave", "en",
      "<l>Arms and the man I sing</l>\n<l>who forced by fate</l>\n<l>left the Trojan shore</l>\n"));
    write("matching/map.xml", matching(match(1, 1) + match(2, 2, 3)));
    write("matching/bad.xml", matching(match(9, 1)));
    // The master entry names slave as its parallel text, with mapping map and title English; the
    // other two entries only tie locators to files.
    write("catalog.xml", "<?xml version=\"1.0\"?>\n<catalog xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n"
      + "<entry xlink:href=\"master\"><location xlink:href=\"texts/master.xml\"/>"
      + "<slave xlink:href=\"slave\"><matching xlink:href=\"map\"/><title>English</title></slave></entry>\n"
      + "<entry xlink:href=\"slave\"><location xlink:href=\"texts/slave.xml\"/></entry>\n"
      + "<entry xlink:href=\"map\"><location xlink:href=\"matching/map.xml\"/></entry>\n</catalog>\n");
    ArborApplication.main(new String[] { new File(dir, "texts/master.xml").getPath() });
    panel = ((ArborApplication)TextManager.getArborAgent()).getArborPanel();
  }

  static void write(String name, String s) throws Exception {
    File f = new File(dir, name);
    f.getParentFile().mkdirs();
    FileWriter w = new FileWriter(f);
    w.write(s);
    w.close();
  }

  /**
   * Resolves a path under the master's first div1 through the panel's query table; an empty path
   * gives the div1 itself.
   */
  static Node master(String path) {
    return panel.getQueryTable().query(LinkTool.getXPath(P + path + ")"));
  }

  static void select(Node n) throws Exception {
    SwingUtilities.invokeAndWait(() -> panel.setView(new TreePath[] { ArborPanel.makePath(n) }));
  }

  /** Waits until the pane has rendered and returns its text. */
  static String text(ContentRenderPane c) throws Exception {
    // Polls up to 100 times at 50 ms, about five seconds, and then reads the text on the event
    // thread even if the pane is still busy.
    for (int i = 0; i < 100 && c.isBusy(); i++)
      Thread.sleep(50);
    String[] s = new String[1];
    SwingUtilities.invokeAndWait(() -> s[0] = c.getText());
    return s[0];
  }

  /** Runs on the event thread and waits for it, and for the renders it starts. */
  static void edt(Runnable r) throws Exception {
    // The 300 ms sleep lets renders posted by r begin, and the empty invokeAndWait returns only
    // after the events queued before it have run.
    SwingUtilities.invokeAndWait(r);
    Thread.sleep(300);
    SwingUtilities.invokeAndWait(() -> { });
  }

  /**
   * Returns the first managed window that is a ContentFrame whose owner is an instance of
   * ownerType, or null.
   */
  static ContentFrame frameOf(Class ownerType) {
    for (Object w : TextManager.getWindowManager().getWindows())
      if (w instanceof ContentFrame && ownerType.isInstance(((ContentFrame)w).getContentOwner()))
        return (ContentFrame)w;
    return null;
  }

  static void caretAfter(ContentRenderPane c, String s) throws Exception {
    // The caret is set just past the first occurrence of s in the rendered text.
    int at = text(c).indexOf(s) + s.length();
    edt(() -> c.setCaretPosition(at));
  }

  /**
   * Writes elements and text only, without attributes, so any link element shows as <link></link>
   * whatever its href.
   */
  static String xml(Node n) {
    if (n.getNodeType() == Node.TEXT_NODE)
      return n.getNodeValue();
    String s = "<" + n.getNodeName() + ">";
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
      s += xml(c);
    return s + "</" + n.getNodeName() + ">";
  }

  /** Opens the catalog's parallel text, chosen in the dialog that loadSlaveText shows. */
  static SlaveText openSlave() throws Exception {
    // loadSlaveText shows a choice dialog, so it is posted with invokeLater. The test then polls
    // for a showing JDialog up to 100 times every 100 ms and takes its first content component as
    // the JOptionPane.
    SwingUtilities.invokeLater(() -> panel.loadSlaveText());
    javax.swing.JOptionPane choice = null;
    for (int i = 0; i < 100 && choice == null; i++) {
      Thread.sleep(100);
      for (java.awt.Window w : java.awt.Window.getWindows())
        if (w instanceof javax.swing.JDialog && w.isShowing())
          choice = (javax.swing.JOptionPane)((javax.swing.JDialog)w).getContentPane().getComponent(0);
    }
    // Copied to an effectively final local so the lambda can capture it.
    javax.swing.JOptionPane dialog = choice;
    edt(() -> dialog.setValue(javax.swing.JOptionPane.OK_OPTION));
    // Confirming the choice must leave exactly one parallel text on the panel.
    assertEquals(1, panel.getSlaves().size());
    return (SlaveText)panel.getSlaves().get(0);
  }

  @Test
  public void parallelTextFromTheCatalogIsShownAlignedBesideTheMaster() throws Exception {
    SlaveText slave = openSlave();
    // a locator written with a leading slash finds the same slave
    Catalog catalog = DOMParserWrapper.getCatalog();
    assertArrayEquals(new String[] { "English" }, catalog.getSlaveTitlesFor("/master"));
    assertEquals("English", catalog.getSlaveMatch("/master", 0).getTitle());
    select(master("/l[2]"));
    String shown = text(slave.getContent());
    assertTrue(shown, shown.contains("who forced by fate") && shown.contains("left the Trojan shore"));
    assertFalse(shown, shown.contains("Arms"));
    // Dropping the slave leaves the panel without parallel texts for later tests.
    edt(() -> panel.dropSlaveText(slave));
    assertTrue(panel.getSlaves().isEmpty());
  }

  @Test
  public void mappingAlignsSelfThenInnerThenAncestorMatches() throws Exception {
    // Built straight from the two URLs without the catalog; mapNodes takes master nodes, and
    // getNodes returns the slave nodes mapped for them.
    SlaveText slave = new SlaveText(panel, new File(dir, "texts/slave.xml").toURI().toURL(),
                                    new File(dir, "matching/map.xml").toURI().toURL());
    Node[] l = new Node[4];
    for (int i = 1; i < 4; i++)
      l[i] = slave.getQueryTable().query(LinkTool.getXPath(P + "/l[" + i + "])"));
    // the master's div1 holds matched lines; a text node in l[1] has a matched parent; p has none
    Node[][] cases = { { master("") }, { master("/l[1]").getFirstChild() }, { master("/p[1]") } };
    Node[][] expected = { { l[1], l[2], l[3] }, { l[1] }, { } };
    for (int i = 0; i < cases.length; i++) {
      slave.mapNodes(java.util.Arrays.asList(cases[i]));
      assertArrayEquals(expected[i], slave.getNodes());
    }
    try {
      new SlaveText(panel, new File(dir, "texts/slave.xml").toURI().toURL(),
                    new File(dir, "matching/bad.xml").toURI().toURL());
      fail("a link to no node is a bad mapping");
    } catch (MappingParseException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("l[9]"));
    }
  }

  @Test
  public void pointersOfCopiedLinksFindTheirNodesAgain() throws Exception {
    Element l2 = (Element)master("/l[2]");
    Node[] nodes = { l2, l2.getFirstChild(), master("/p[1]/ref[1]") };
    // For a line, its text node and the ref in the paragraph, the href cut from between the first
    // and last double quote must resolve back to the very same node.
    for (Node n : nodes) {
      String links = ArborPanel.getLinksForPaths(panel, new TreePath[] { ArborPanel.makePath(n) });
      String href = links.substring(links.indexOf("\"") + 1, links.lastIndexOf("\""));
      XLink link = new XLink(href);
      assertEquals("master", link.getDocumentPart());
      assertSame(href, n, new LinkTool(panel, panel.getDocument()).getLinkedNode(link, null, false));
    }
    // With an id set, both the pointer from makeXPTR and the bare id find l2; the id is then
    // removed so other tests see the document as loaded.
    l2.setAttribute("id", "two");
    QueryTable q = new QueryTable(panel.getDocument().getDocumentElement(), panel.getDocSpec());
    assertSame(l2, q.query(LinkTool.getXPath(q.makeXPTR(l2))));
    assertSame(l2, q.query(LinkTool.getXPath("two")));
    l2.removeAttribute("id");
  }

  @Test
  public void linksOfTheSelectionOpenAndShowInTheLinkPane() throws Exception {
    select(master("/p[1]"));
    // loadLinked follows the ref in the selected paragraph; after a re-render the link pane, the
    // second component of the content pane's third ancestor, shows the slave line.
    edt(() -> panel.loadLinked());
    edt(() -> panel.renderContent(panel.getContent()));
    ContentRenderPane linkPane = (ContentRenderPane)((javax.swing.JScrollPane)panel.getContent()
      .getParent().getParent().getParent().getComponent(1)).getViewport().getView();
    assertTrue(text(linkPane), text(linkPane).contains("who forced by fate"));
    edt(() -> panel.clearLinked());

    // openLinks opens the linked text in its own ContentFrame, owned by a LinkedText whose locator
    // is slave.
    edt(() -> panel.openLinks());
    ContentFrame frame = frameOf(LinkedText.class);
    assertNotNull("the link opens its text in a frame", frame);
    assertEquals("slave", frame.getContentOwner().getLocator());
    assertTrue(text(frame.getContent()), text(frame.getContent()).contains("who forced by fate"));
    edt(() -> frame.close());
  }

  @Test
  public void droppedLinksAreUndoneOrCommittedAndUndoneAgain() throws Exception {
    Node l1 = master("/l[1]");
    String before = xml(l1), linked = "<l>Arma virumque cano<link></link></l>";
    SlaveText slave = openSlave(); // Undo goes through each pane of the panel
    select(master("/l[3]"));
    edt(() -> panel.copyLink()); // the copied link is what is dropped
    String link = (String)panel.getClipboard().getData(java.awt.datatransfer.DataFlavor.stringFlavor);
    // The copied pointer leaves out the [1] index on TEI.2 that P carries, and ends with a
    // newline.
    assertEquals("<link xlink:href=\"master#xpointer(/TEI.2/text[1]/body[1]/div1[1]/l[3])\"/>\n", link);
    select(l1);
    edt(() -> panel.makeNewPathWindow());
    ContentFrame frame = frameOf(ArborPanel.class);
    ContentRenderPane c = panel.getContent(), f = frame.getContent();
    boolean[] ok = new boolean[1];

    // Dropping after Ar in the main pane splits Arma, puts the pane in edit mode under the panel's
    // edit lock, and makes the new-window frame show the pending link with its tags.
    caretAfter(c, "Ar");
    edt(() -> ok[0] = c.dropInLinks(new StringReader(link), "text/xml"));
    assertTrue(ok[0]);
    assertEquals("<l>Arma<link></link> virumque cano</l>", xml(master("/l[1]")));
    assertTrue(panel.hasEditLock() && c.isInEditMode());
    assertTrue("the other frame follows", text(f).contains("<link xlink:href="));
    // Undoing an uncommitted drop restores the line and leaves no lock, no edit mode and no dirty
    // flag.
    edt(() -> panel.undoEdits());
    assertEquals(before, xml(master("/l[1]")));
    assertFalse(panel.hasEditLock() || c.isInEditMode() || panel.isDirty());

    // dropped in the frame, committed from the main window
    caretAfter(f, "virumque c");
    edt(() -> f.dropInLinks(new StringReader(link), "text/xml"));
    // Committing from the main window applies the drop made in the frame: the panel becomes dirty,
    // keeps an undo state and releases the lock.
    edt(() -> panel.commitEdits());
    assertEquals(linked, xml(master("/l[1]")));
    assertTrue(panel.isDirty() && panel.getUndoState() != null && !panel.hasEditLock());

    // Undo takes back a pending drop alone, and then the commit
    caretAfter(c, "Ar");
    edt(() -> c.dropInLinks(new StringReader(link), "text/xml"));
    edt(() -> panel.undoEdits());
    // After the first undo the committed link is still there, so only the pending drop was taken
    // back.
    assertEquals(linked, xml(master("/l[1]")));
    edt(() -> panel.undoEdits());
    assertEquals(before, xml(master("/l[1]")));
    assertNull(panel.getUndoState());
    assertFalse(text(f).contains("<link"));
    // The frame and the slave are closed so the shared panel is left with neither.
    edt(() -> frame.close());
    edt(() -> panel.dropSlaveText(slave));
  }
}
