package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * PageLinkTable holds the page-image elements of a text in document order, with a cursor at the
 * page being shown, and gives the links to the previous and next pages.
 */
public class PageLinkTable {

  private List pages = new ArrayList();
  private int current = -1;

  /**
   * Collects the page-image tags the iterator visits. The cursor starts at start, or at the
   * nearest page tag before it.
   */
  public PageLinkTable(NodeIterator it, Node start, DocSpec spec) {
    Node n;
    while ((n = it.nextNode()) != null) {
      if (spec.isPageImageTag(n)) pages.add(n);
      if (n == start) current = pages.size() - 1;
    }
    it.detach();
  }

  public boolean hasPrevious() {
    return current > 0;
  }

  public boolean hasNext() {
    return current < pages.size() - 1;
  }

  public XLink getPreviousPageLink() {
    return new XLink((Element)pages.get(--current));
  }

  public XLink getNextPageLink() {
    return new XLink((Element)pages.get(++current));
  }
}
