package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Finds the nodes of one document by XPath, and makes the pointers (XPTRs) that find them again.
 * An XPTR is "xpointer(" + an XPath + ")": id('x') for an element with an id or xml:id,
 * otherwise the path of positions from the root, e.g. /TEI.2[1]/text[1]/body[1]/p[2]/text()[1].
 */
public class QueryTable
{
  private Element root;
  private Map ids = new HashMap(); // id and xml:id -> element

  public QueryTable(Element root, DocSpec spec)
  {
    this.root = root;
    index(root);
  }

  private void index(Element e)
  {
    if (!e.getAttribute("id").equals(""))
      ids.put(e.getAttribute("id"), e);
    if (!e.getAttribute("xml:id").equals(""))
      ids.put(e.getAttribute("xml:id"), e);
    NodeList nl = e.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++)
      if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
        index((Element)nl.item(i));
  }

  public String makeXPTR(Node n)
  {
    return "xpointer(" + makeXPath(n) + ")";
  }

  private String makeXPath(Node n)
  {
    if (n.getNodeType() == Node.ELEMENT_NODE) {
      String id = ((Element)n).getAttribute("id");
      if (id.equals(""))
        id = ((Element)n).getAttribute("xml:id");
      if (!id.equals("") && ids.get(id) == n)
        return "id('" + id + "')";
    }
    Node parent = n.getParentNode();
    if (parent == null || parent.getNodeType() != Node.ELEMENT_NODE)
      return "/" + n.getNodeName();
    // position among the siblings of the same name (or among the text siblings)
    int pos = 1;
    for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling())
      if (s.getNodeType() == n.getNodeType() && s.getNodeName().equals(n.getNodeName()))
        pos++;
    String step = n.getNodeType() == Node.TEXT_NODE ? "text()" : n.getNodeName();
    return makeXPath(parent) + "/" + step + "[" + pos + "]";
  }

  /**
   * The first node the XPath selects from the root, or null. A leading id('x') is answered from
   * the index, so ids need no DTD.
   */
  public Node query(String xpath)
  {
    if (xpath == null)
      return null;
    Node context = root;
    if (xpath.startsWith("id('") && xpath.indexOf("')") > 0) {
      int p = xpath.indexOf("')");
      context = (Node)ids.get(xpath.substring(4, p));
      xpath = "." + xpath.substring(p + 2);
      if (context == null || xpath.equals("."))
        return context;
    }
    try {
      return XPathAPI.selectSingleNode(context, xpath);
    } catch (TransformerException e) {
      System.err.println("XPath " + xpath + ": " + e.getMessage());
      return null;
    }
  }

  /**
   * Queries the loaded text with the given locator; null if no such text is loaded.
   */
  public static Node getNode(String locator, String xpath)
  {
    ContentOwner text = TextManager.getArborPanel(locator);
    if (text == null) {
      TextManager.buildLocatorHash();
      text = TextManager.get(locator);
    }
    if (text == null || text.getQueryTable() == null)
      return null;
    return text.getQueryTable().query(xpath);
  }
}
