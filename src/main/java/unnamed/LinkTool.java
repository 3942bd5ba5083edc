package unnamed;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Resolves links (xlink:href="locator#pointer", the pointer as QueryTable.makeXPTR makes it) and
 * finds the targets of the links in the selection of an ArborPanel, for its link pane.
 */
public class LinkTool
{
  private ArborPanel panel;
  private Document doc;
  private ContentOwner linkedText;
  // texts opened for links, by locator, so a render does not parse them again
  private Map linkedTexts = new HashMap();
  private Node[] nodes = new Node[0];
  private Node[] linkingNodes = new Node[0];

  public LinkTool(ArborPanel panel, Document doc)
  {
    this.panel = panel;
    this.doc = doc;
  }

  /**
   * The XPath of a pointer: "xpointer(X)", as QueryTable.makeXPTR makes it, gives X; a bare name
   * points to the element with that id.
   */
  public static String getXPath(String fragment)
  {
    if (fragment.startsWith("xpointer(") && fragment.endsWith(")"))
      return fragment.substring("xpointer(".length(), fragment.length() - 1);
    return "id('" + fragment + "')";
  }

  /**
   * The node a link points to, or null. It is looked up in the tool's own document for "#pointer",
   * else in an open text with the locator of the link, else in the document located through the
   * catalog, as a LinkedText. That text is kept for getLinkedText unless it is the tool's own. With verbose, a failure is reported
   * in a dialog.
   */
  public Node getLinkedNode(XLink link, Node linkingNode, boolean verbose)
  {
    linkedText = null;
    String href = link.getHREF();
    int p = href.indexOf('#');
    if (p < 0)
      return null;
    String loc = href.substring(0, p);
    String xpath = getXPath(href.substring(p + 1));

    ContentOwner text = panel;
    if (loc.equals(""))
    {
      // a link inside the tool's own document
      for (int i = 0; i < TextManager.textCount(); i++)
        if (TextManager.get(i).getDocument() == doc)
          text = TextManager.get(i);
    }
    else
    {
      TextManager.buildLocatorHash();
      text = TextManager.get(loc);
    }
    if (text == null)
      text = (ContentOwner)linkedTexts.get(loc);
    if (text == null)
      try
      {
        URL url = new XLink(loc).locate(panel);
        text = new LinkedText(panel, DOMParserWrapper.parseDocument(url, panel.getArborAgent()),
                              url);
        linkedTexts.put(loc, text);
      }
      catch (Exception e)
      {
        if (verbose)
          CommonGUI.errorDialogP("FailedGenericParse", new Object[] {e.toString()}, panel);
        return null;
      }
    if (text.getDocument() != doc)
      linkedText = text;
    Node node = text.getQueryTable().query(xpath);
    if (node == null && verbose)
      CommonGUI.errorDialogP("FailedXPathQuery", null, panel);
    return node;
  }

  /**
   * The text of the last node getLinkedNode found, or null if it is in this panel's document.
   */
  public ContentOwner getLinkedText()
  {
    return linkedText;
  }

  /**
   * The targets of the links inside the panel's selection, in document order.
   */
  public Node[] getNodes()
  {
    resolveSelection();
    return nodes;
  }

  /**
   * The link elements that lead to getNodes(), in the same order.
   */
  public Node[] getLinkingNodes()
  {
    resolveSelection();
    return linkingNodes;
  }

  private void resolveSelection()
  {
    List links = new ArrayList();
    TreePath[] paths = panel.getSelectedPaths();
    for (int i = 0; i < paths.length; i++)
      collectLinks((Node)paths[i].getLastPathComponent(), links);

    List found = new ArrayList();
    List linking = new ArrayList();
    for (int i = 0; i < links.size(); i++)
    {
      Element e = (Element)links.get(i);
      Node n = getLinkedNode(new XLink(e), e, false);
      if (n != null)
      {
        found.add(n);
        linking.add(e);
      }
    }
    nodes = (Node[])found.toArray(new Node[found.size()]);
    linkingNodes = (Node[])linking.toArray(new Node[linking.size()]);
  }

  private void collectLinks(Node n, List links)
  {
    if (n.getNodeType() != Node.ELEMENT_NODE)
      return;
    if (!((Element)n).getAttribute("xlink:href").equals("") && !links.contains(n))
      links.add(n);
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
      collectLinks(c, links);
  }
}
