/*
 * Checks parts of the program that run without a server: the XMLP checker's messages, saving
 * through Serializer, XMLProperties, installed XSL scripts and word tagging. setUp creates the
 * home directory and a temporary directory for the files the tests write. open gives each text its
 * own application instance, created and loaded on the event thread, so no two tests share a panel.
 * Some tests change global TextManager settings and restore them in finally blocks.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** XMLP, saving, settings, XSL scripts and tag words. */
public class XmlTest {
  static File dir;

  @BeforeClass public static void setUp() throws Exception {
    new File(System.getProperty("user.home")).mkdirs();
    dir = Files.createTempDirectory("xmltest").toFile();
  }

  static File write(String name, String text) throws Exception {
    File f = new File(dir, name);
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  static ArborPanel open(String xml) throws Exception {
    // nanoTime in the name gives each opened text its own file.
    File f = write("text" + System.nanoTime() + ".xml", xml);
    // A one-element array carries the application out of the lambda.
    ArborApplication[] app = new ArborApplication[1];
    SwingUtilities.invokeAndWait(() -> {
      app[0] = ArborApplication.instantiateNew();
      app[0].loadText(f.getPath());
    });
    return app[0].getArborPanel();
  }

  /**
   * The internal DTD declares two entities. The text also holds two spaces and an escaped <, which
   * saving must keep as they are.
   */
  static final String TEXT = "<?xml version=\"1.0\"?>\n<!DOCTYPE TEI.2 [\n"
    + "<!ENTITY auml \"&#xE4;\">\n<!ENTITY mdash \"&#x2014;\">\n]>\n"
    + "<TEI.2><teiHeader><fileDesc><titleStmt><title>T</title></titleStmt></fileDesc></teiHeader>"
    + "<text lang=\"en\"><body><div><p>H&auml;user &mdash; <hi>two</hi>  words &lt; x</p></div></body></text></TEI.2>";

  @Test public void xmlpPrintsErrorsInNsgmlsStyle() throws Exception {
    File bad = write("bad.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE doc [\n<!ELEMENT doc (p)*>\n"
      + "<!ELEMENT p (#PCDATA)>\n]>\n<doc><p>one</p><q>two</q>\n<p>three</x></doc>\n");
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try {
      XMLP.main(new String[] { bad.getPath() });
    } finally {
      System.setOut(old);
    }
    String p = "xmlp:" + bad.getPath(), s = out.toString("UTF-8");
    assertTrue(s, s.contains(p + ":6:20:E: Element type \"q\" must be declared.\n"
      + p + ":7:12:E: The element type \"p\" must be terminated by the matching end-tag \"</p>\".\n"));
  }

  @Test public void saveKeepsEntitiesAndIndents() throws Exception {
    ArborPanel panel = open(TEXT);
    File saved = new File(dir, "saved.xml");
    new Serializer(panel).serialize(panel, saved, 0);
    String s = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
    assertTrue(s, s.contains("<!ENTITY auml \"&#xE4;\">"));
    // By default each nesting level is indented by two spaces.
    assertTrue(s, s.contains("\n  <teiHeader>\n    <fileDesc>"));
    assertTrue(s, s.contains("<p>H&auml;user &mdash; <hi>two</hi>  words &lt; x</p>"));
    // Turned back off in finally, so other tests save with the two-space default.
    TextManager.setProperty("serialize.tabs", "on");
    try {
      new Serializer(panel).serialize(panel, saved, 0);
    } finally {
      TextManager.setProperty("serialize.tabs", "off");
    }
    s = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
    assertTrue(s, s.contains("\n\t<teiHeader>\n\t\t<fileDesc>"));
  }

  @Test public void settingsRoundTrip() throws Exception {
    // The & and < in the URL must come back unchanged after the properties file is written and
    // read.
    String url = "http://localhost:8077/texts?a=1&b=<2>";
    TextManager.setProperty("history.url0", url);
    TextManager.setProperty("colors.term1", "#123456");
    TextManager.saveProperties();
    XMLProperties read = new XMLProperties();
    read.load(new FileInputStream(new File(TextManager.getConfigDir(), "properties.xml")));
    assertEquals(url, read.getProperty("history.url0"));
    assertEquals("#123456", read.getProperty("colors.term1"));
    // an empty first element and a container closed right after its child's text add no property
    read = new XMLProperties();
    // Only the leaf b.c produces a property, and the empty a adds nothing.
    read.load(new ByteArrayInputStream("<properties><a/><b><c>x</c></b></properties>".getBytes()));
    assertEquals("{b.c=x}", read.toString());
    // a key whose name is also a segment of a deeper key keeps its own element
    XMLProperties nested = new XMLProperties();
    // word is both its own key and the last segment of colors.word; the store and reload must
    // still give an equal map.
    nested.setProperty("colors.word", "#ffb6c1");
    nested.setProperty("word", "w");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    nested.store(out, "");
    read = new XMLProperties();
    read.load(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(nested, read);
  }

  @Test public void xslScriptRunsThroughXSLTransformer() throws Exception {
    File scripts = TextManager.getScriptsDir();
    scripts.mkdirs();
    // The stylesheet calls the zwsp function of ArborXSLUtils through a Xalan extension namespace,
    // and its output declares a system doctype.
    String sheet = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
      + " xmlns:arb=\"xalan://unnamed.ArborXSLUtils\">"
      + "<xsl:output doctype-system=\"out.dtd\"/><xsl:template match=\"/\">"
      + "<out><xsl:value-of select=\"arb:zwsp(arb:new(), string(//p))\"/></out></xsl:template></xsl:stylesheet>";
    // Only a file with a menu-item-name processing instruction is installed, under that name;
    // plain.xsl has none and is not listed.
    Files.write(new File(scripts, "sep.xsl").toPath(),
      ("<?xml version=\"1.0\"?>\n<?menu-item-name Separate ideographs?>\n" + sheet).getBytes(StandardCharsets.UTF_8));
    Files.write(new File(scripts, "plain.xsl").toPath(), sheet.getBytes(StandardCharsets.UTF_8));
    Map scriptsByName = TextManager.getInstalledTransforms();
    assertFalse(scriptsByName.containsValue(new File(scripts, "plain.xsl").toURL().toString()));
    Document doc = DOMParserWrapper.parseDocument(
      write("zh.xml", "<doc><p>ab\u4e2d\u6587cd</p></doc>").toURI().toString(), null);
    Document out = XSLTransformer.transform(doc, (String)scriptsByName.get("Separate ideographs"), null);
    assertEquals("out.dtd", out.getDoctype().getSystemId());
    // A zero-width space is put between the ideographs and at each boundary with the Latin
    // letters.
    assertEquals("ab\u200b\u4e2d\u200b\u6587\u200bcd",
      out.getDocumentElement().getFirstChild().getNodeValue());
  }

  /**
   * The words of the generated document, each prefixed by |, must be exactly these. Punctuation
   * and the spacing around the hi element are left out of the w elements.
   */
  @Test public void tagWordsWrapsEveryWord() throws Exception {
    ExplicitWordTokenizer tokenizer = new ExplicitWordTokenizer(open(
      "<TEI.2><text lang=\"en\"><body><div>Two words<lb/></div>"
      + "<p>Sing, goddess, <hi>the</hi>  wrath.</p></body></text></TEI.2>"));
    NodeList words = tokenizer.getGeneratedDoc().getElementsByTagName("w");
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < words.getLength(); i++)
      tokenizer.grabText(words.item(i), text.append('|'));
    assertEquals("|Two|words|Sing|goddess|the|wrath", text.toString());
  }
}
