package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A parallel text (a translation, say), aligned to the master text of an ArborPanel through a
 * mapping file, the one a catalog &lt;slave&gt; entry names in its &lt;matching xlink:href&gt;.
 * The mapping file holds one element per aligned pair, each with two links as copyLink makes
 * them, the first into the master and the second into the parallel text:
 * <pre>
 * &lt;matching&gt;
 *   &lt;match&gt;
 *     &lt;link xlink:href="master-locator#pointer"/&gt;
 *     &lt;link xlink:href="slave-locator#pointer"/&gt;
 *   &lt;/match&gt;
 * &lt;/matching&gt;
 * </pre>
 * A master node may be matched with several parallel nodes and the other way round.
 */
public class SlaveText implements ContentOwner
{
  private ArborPanel master;
  private Document doc;
  private DocSpec spec;
  private ContentRenderPane content;
  private QueryTable qTable;
  private URL docBase;
  private Map map = new HashMap();
  private Node[] nodes = new Node[0];
  private String xmlFilename;
  private String mainLang;
  private String author;
  private String title;
  private String locator;
  private boolean dirty;

  public SlaveText(ArborPanel master, URL slaveURL, URL mapURL)
    throws TextParseException, MappingParseException
  {
    this.master = master;
    String s = slaveURL.toExternalForm();
    xmlFilename = s.substring(s.lastIndexOf('/') + 1);
    try { docBase = new URL(s.substring(0, s.lastIndexOf('/') + 1)); }
    catch (MalformedURLException e) { docBase = slaveURL; }

    XMLParseErrorHandler err = new XMLParseErrorHandler();
    DOMParserWrapper.setErrorHandler(err);
    try { doc = DOMParserWrapper.parseDocument(slaveURL, master.getArborAgent()); }
    catch (SAXException e) { throw new TextParseException(err.getLastError()); }
    catch (IOException e) { throw new TextParseException(e.toString()); }

    // normalized and indexed as the master is (ArborPanel.loadDocument)
    spec = DocSpecManager.getDocSpec(doc);
    new EntityHelper(doc, spec).normalize();
    qTable = new QueryTable(doc.getDocumentElement(), spec);

    author  = DocSpec.applyXPath(doc, spec.getQAuthor(),  "");
    title   = DocSpec.applyXPath(doc, spec.getQTitle(),   "");
    locator = DocSpec.applyXPath(doc, spec.getQLocator(), xmlFilename);
    mainLang = DocSpec.applyXPath(doc, spec.getQLang(),
                                  TextManager.getProperty ("defaultlang", "en"));
    mainLang = DocSpec.resolveLang(mainLang);

    Document mapDoc;
    try { mapDoc = DOMParserWrapper.parseDocument(mapURL, master.getArborAgent()); }
    catch (SAXException e) { throw new MappingParseException(err.getLastError()); }
    catch (IOException e) { throw new MappingParseException(e.toString()); }

    NodeList matches = mapDoc.getDocumentElement().getChildNodes();
    for (int i = 0; i < matches.getLength(); i++)
    {
      if (matches.item(i).getNodeType() != Node.ELEMENT_NODE)
        continue;
      List links = new ArrayList();
      NodeList nl = matches.item(i).getChildNodes();
      for (int j = 0; j < nl.getLength(); j++)
        if (nl.item(j).getNodeType() == Node.ELEMENT_NODE)
          links.add(resolve((Element)nl.item(j), links.isEmpty() ? master.getQueryTable() : qTable));
      if (links.size() < 2)
        throw new MappingParseException("No pair of links in <" + matches.item(i).getNodeName() + "> "
                                        + (i + 1));
      List targets = (List)map.get(links.get(0));
      if (targets == null)
        map.put(links.get(0), targets = new ArrayList());
      targets.addAll(links.subList(1, links.size()));
    }
    if (map.isEmpty())
      throw new MappingParseException("No matches in " + mapURL);

    content = new ContentRenderPane(this, xmlFilename, false, false);
    content.setStyleContext(content.defineStyles());
  }

  /**
   * The node that the pointer of a link element finds in the given table.
   */
  private Node resolve(Element link, QueryTable table) throws MappingParseException
  {
    String href = link.getAttribute("xlink:href");
    Node n = null;
    if (href.indexOf('#') > -1)
      n = table.query(LinkTool.getXPath(href.substring(href.indexOf('#') + 1)));
    if (n == null)
      throw new MappingParseException("No node for <" + link.getNodeName() + " xlink:href=\""
                                      + href + "\">");
    return n;
  }

  /**
   * The parallel nodes of the given master nodes: those matched with the node itself, else with
   * the matched nodes inside it, else with its nearest matched ancestor.
   */
  public void mapNodes(List masterNodes)
  {
    List found = new ArrayList();
    Iterator iterator = masterNodes.iterator();
    while (iterator.hasNext())
    {
      Node n = (Node)iterator.next();
      List targets = new ArrayList();
      collect(n, targets);
      for (Node a = n.getParentNode(); targets.isEmpty() && a != null; a = a.getParentNode())
        if (map.get(a) != null)
          targets.addAll((List)map.get(a));
      for (int i = 0; i < targets.size(); i++)
        if (!found.contains(targets.get(i)))
          found.add(targets.get(i));
    }
    nodes = (Node[])found.toArray(new Node[found.size()]);
  }

  // the matches of n, or else of the outermost matched nodes inside it, in document order
  private void collect(Node n, List targets)
  {
    if (map.get(n) != null)
    {
      targets.addAll((List)map.get(n));
      return;
    }
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
      collect(c, targets);
  }

  public void renderContent()
  {
    content.render(nodes, true);
  }

  public Node[] getNodes()
  {
    return nodes;
  }

  public void setDirty(boolean value)
  {
    dirty = value;
  }

  public ContentRenderPane getContent()
  {
    return content;
  }

  public ArborPanel getArborPanel()
  {
    return master;
  }

  public Document getDocument()
  {
    return doc;
  }

  public URL getDocBase()
  {
    return docBase;
  }

  public URL getScriptBase()
  {
    return master.getScriptBase();
  }

  public String getLanguage()
  {
    return mainLang;
  }

  public String getLocator()
  {
    return locator;
  }

  public String getAuthor()
  {
    return author;
  }

  public String getTitle()
  {
    return title;
  }

  public String getXMLFilename()
  {
    return xmlFilename;
  }

  public File getSaveFile()
  {
    return null;
  }

  public boolean isDirty()
  {
    return dirty;
  }

  /**
   * Edits of the parallel text share the master's edit lock and undo state.
   */
  public UndoState getUndoState()
  {
    return master.getUndoState();
  }

  public QueryTable getQueryTable()
  {
    return qTable;
  }

  public String toString()
  {
    return "SlaveText(locator = '" + locator + "')";
  }
}
