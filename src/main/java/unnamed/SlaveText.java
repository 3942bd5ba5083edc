package unnamed;

import java.io.File;
import java.io.IOException;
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
  private LinkedText text; // the parallel document with its metadata and index
  private ContentRenderPane content;
  private Map map = new HashMap();
  private Node[] nodes = new Node[0];
  private boolean dirty;

  public SlaveText(ArborPanel master, URL slaveURL, URL mapURL)
    throws TextParseException, MappingParseException
  {
    this.master = master;
    XMLParseErrorHandler err = new XMLParseErrorHandler();
    DOMParserWrapper.setErrorHandler(err);
    try { text = new LinkedText(master, DOMParserWrapper.parseDocument(slaveURL,
                                master.getArborAgent()), slaveURL); }
    catch (SAXException e) { throw new TextParseException(err.getLastError()); }
    catch (IOException e) { throw new TextParseException(e.toString()); }
    QueryTable qTable = text.getQueryTable();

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

    content = new ContentRenderPane(this, text.getXMLFilename(), false, false,
                                    master.getContent().getMorphology(), true);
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
    return text.getDocument();
  }

  public URL getDocBase()
  {
    return text.getDocBase();
  }

  public URL getScriptBase()
  {
    return master.getScriptBase();
  }

  public String getLanguage()
  {
    return text.getLanguage();
  }

  public String getLocator()
  {
    return text.getLocator();
  }

  public String getAuthor()
  {
    return text.getAuthor();
  }

  public String getTitle()
  {
    return text.getTitle();
  }

  public String getXMLFilename()
  {
    return text.getXMLFilename();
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
    return text.getQueryTable();
  }

  public String toString()
  {
    return "SlaveText(locator = '" + getLocator() + "')";
  }
}
