package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.net.URL;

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
    dir = new File(System.getProperty("user.home"), "links");
    write("texts/master.xml", tei("master", "la",
      "<l>Arma virumque cano</l>\n<l>Italiam fato profugus</l>\n<l>litora multum ille</l>\n"
      + "<p>Vide <ref xlink:href=\"slave#" + P + "/l[2])\">versionem</ref>.</p>\n"));
    write("texts/slave.xml", tei("slave", "en",
      "<l>Arms and the man I sing</l>\n<l>who forced by fate</l>\n<l>left the Trojan shore</l>\n"));
    write("matching/map.xml", matching(match(1, 1) + match(2, 2, 3)));
    write("matching/bad.xml", matching(match(9, 1)));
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

  static Node master(String path) {
    return panel.getQueryTable().query(LinkTool.getXPath(P + path + ")"));
  }

  static void select(Node n) throws Exception {
    SwingUtilities.invokeAndWait(() -> panel.setView(new TreePath[] { ArborPanel.makePath(n) }));
  }

  /** Waits until the pane has rendered and returns its text. */
  static String text(ContentRenderPane c) throws Exception {
    for (int i = 0; i < 100 && c.isBusy(); i++)
      Thread.sleep(50);
    String[] s = new String[1];
    SwingUtilities.invokeAndWait(() -> s[0] = c.getText());
    return s[0];
  }

  @Test
  public void parallelTextFromCatalogShowsTheMatchedLines() throws Exception {
    Catalog.SlaveMatch m = DOMParserWrapper.getCatalog().getSlaveMatch(panel.getLocator(), 0);
    SlaveText slave = new SlaveText(panel, new URL(m.getSlaveURI()), new URL(m.getMatchURI()));
    select(master("/l[2]"));
    slave.mapNodes(java.util.Arrays.asList(new Node[] { master("/l[2]") }));
    slave.renderContent();
    String shown = text(slave.getContent());
    assertTrue(shown, shown.contains("who forced by fate") && shown.contains("left the Trojan shore"));
    assertFalse(shown, shown.contains("Arms"));
  }
}
